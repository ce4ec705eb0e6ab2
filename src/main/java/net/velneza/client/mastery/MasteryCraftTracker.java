/*
 * Turns clicks on crafting-table and cooking-pot output into mastery events only after a later
 * tick sees the player's owned counts actually rise. beforeClick snapshots the clicked output,
 * recipe, ingredient total and owned counts into the shared prepared field. afterClick then moves
 * that snapshot into the PENDING queue, so the two calls must bracket the same click. The
 * end-of-tick hook re-reads counts for each queued candidate and confirms it through
 * MasteryCraftEvidence or a positive delta of eligible items. report then splits confirmed gains
 * into events for EphemeralActivityTracker, and disconnecting or losing the player clears all
 * state.
 */
package net.velneza.client.mastery;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.velneza.client.debug.CobblemonScreenSafety;
import net.velneza.client.debug.MasteryHookGuard;
import net.velneza.client.quest.EphemeralActivityTracker;
import net.velneza.mixin.CraftingScreenHandlerAccessor;
import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1714;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3956;
import net.minecraft.class_7923;
import net.minecraft.class_8566;

/** Reports crafted output only once the gain in owned items has been observed. */
public final class MasteryCraftTracker {
    /**
     * Holds snapshots awaiting confirmation, oldest first; afterClick caps it at 12 by dropping
     * from the head.
     */
    private static final Deque<Candidate> PENDING = new ArrayDeque<>();
    /**
     * Holds the snapshot from the latest beforeClick until afterClick queues it; null means the
     * click is not tracked.
     */
    private static Candidate prepared;
    /**
     * Guards register so the tick and disconnect hooks are added once, on the first beforeClick.
     */
    private static boolean registered;

    private MasteryCraftTracker() {}

    public static void beforeClick(int syncId, int slotId, class_1713 actionType, class_1657 player) {
        register();
        // Cleared first so that a click failing any check below leaves nothing for afterClick to
        // queue.
        prepared = null;
        if (player == null || player.method_37908() == null) return;
        // Only the two action types field_7790 and field_7794 are tracked; every other click type
        // is ignored.
        if (actionType != class_1713.field_7790 && actionType != class_1713.field_7794) return;
        class_1703 handler = player.field_7512;
        // Handlers flagged by CobblemonScreenSafety, or whose slot count it rejects, are skipped;
        // a null handler is checked as size -1.
        if (CobblemonScreenSafety.isPokemonStorageHandler(handler)
                || !CobblemonScreenSafety.sizeAllowed(handler == null ? -1 : handler.field_7761.size())) return;
        // The click must target the open handler's syncId and an existing slot index.
        if (handler == null || handler.field_7763 != syncId || slotId < 0 || slotId >= handler.field_7761.size()) return;
        // A crafting click is one on the result slot that method_7655 reports for a class_1714
        // handler; a cooking-pot click is slot 0 of a handler CobblemonScreenSafety recognises.
        boolean crafting = handler instanceof class_1714 && slotId == ((class_1714) handler).method_7655();
        String handlerClass = handler.getClass().getName();
        boolean cookingPot = CobblemonScreenSafety.isCookingPotHandler(handler) && slotId == 0;
        if (!crafting && !cookingPot) return;

        // Cooking-pot output is not read from the slot; instead all eligible owned counts are
        // snapshotted so tick can diff them later.
        if (cookingPot) {
            prepared = Candidate.cookingPot(syncId, slotId, actionType, handlerClass,
                    eligibleOwned(player), UUID.randomUUID().toString());
            return;
        }
        // The output stack is read before the click changes it; its count becomes resultCount, the
        // batch size that a confirmed gain must be a multiple of.
        class_1799 output = handler.method_7611(slotId).method_7677().method_7972();
        if (output.method_7960()) return;
        String itemId = class_7923.field_41178.method_10221(output.method_7909()).toString();
        // Items that MasteryCraftCatalog does not mark eligible are dropped before any recipe
        // lookup.
        if (!isRewardedItem(itemId)) return;
        // cookingPot is false on this path, so a failed recipe lookup returns blank and the click
        // is not tracked.
        String recipeId = resolveRecipe(handler, player, itemId, cookingPot);
        if (recipeId.isBlank()) return;
        int ingredients = ingredientCount(handler, player, slotId, crafting);
        // A count of -1 (the accessor failed) or 0 (an empty grid) leaves no consumption to
        // compare against.
        if (crafting && ingredients <= 0) return;
        // The owned count taken here is the baseline that tick subtracts from; ticks starts at 0,
        // and a fresh random UUID keys every event from this click.
        prepared = new Candidate(syncId, slotId, actionType, handlerClass, output.method_7909(), itemId,
                output.method_7947(), recipeId, countOwned(player, output.method_7909()), ingredients,
                "crafting_table", 0, null, UUID.randomUUID().toString());
    }

    /**
     * Must run after the click that the matching beforeClick prepared; it queues the snapshot once
     * and clears prepared.
     */
    public static void afterClick() {
        if (prepared == null) return;
        PENDING.addLast(prepared);
        prepared = null;
        while (PENDING.size() > 12) PENDING.removeFirst();
    }

    private static void register() {
        if (registered) return;
        registered = true;
        // The tick body runs through MasteryHookGuard under the name craft_tick.
        ClientTickEvents.END_CLIENT_TICK.register((net.fabricmc.fabric.api.client.event.lifecycle.v1
                .ClientTickEvents.EndTick) client -> MasteryHookGuard.run("craft_tick", () -> tick(client)));
        ClientPlayConnectionEvents.DISCONNECT.register((net.fabricmc.fabric.api.client.networking.v1
                .ClientPlayConnectionEvents.Disconnect) (handler, client) -> reset());
    }

    private static void tick(class_310 client) {
        // Without a client or player nothing can be verified, so the prepared snapshot and every
        // queued one are discarded.
        if (client == null || client.field_1724 == null) {
            reset();
            return;
        }
        if (PENDING.isEmpty()) return;
        // The loop runs at most as many times as the size counted at the start, so candidates
        // re-added to the tail this tick wait until the next one.
        for (int iterations = PENDING.size(); iterations-- > 0 && !PENDING.isEmpty();) {
            Candidate candidate = PENDING.removeFirst();
            candidate.ticks++;
            class_1703 current = client.field_1724.field_7512;
            // A candidate whose screen has closed or changed (a different syncId or handler class)
            // is dropped, not requeued.
            if (current == null || current.field_7763 != candidate.syncId
                    || !current.getClass().getName().equals(candidate.handlerClass)) {
                continue;
            }
            // On its first tick a candidate only waits. With the limit of 40 below, it is checked
            // on ticks 2 through 40 and dropped unconfirmed after that.
            if (candidate.ticks < 2) { PENDING.addLast(candidate); continue; }
            if (candidate.cookingPot()) {
                Map<String, Integer> after = eligibleOwned(client.field_1724);
                // Only items whose eligible count rose become gains. Each gain is reported
                // separately, with initialPart advancing by one per item, and the item id in the
                // event key keeps keys apart.
                Map<String, Integer> gains = MasteryCraftOutputDelta.positive(candidate.eligibleBefore, after);
                if (!gains.isEmpty()) {
                    int part = 0;
                    for (Map.Entry<String, Integer> gain : gains.entrySet())
                        report(candidate, gain.getKey(), gain.getValue(), 0, 0, part++);
                } else if (candidate.ticks < 40) PENDING.addLast(candidate);
                continue;
            }
            int ownedAfter = countOwned(client.field_1724, candidate.item);
            int ingredientsAfter = ingredientCount(current, client.field_1724, candidate.slotId, true);
            // Losses clamp to 0. Example: ownedBefore 3, ownedAfter 11 and resultCount 4 give
            // obtained 8, a whole multiple of 4, so the click confirms if the grid total also
            // fell.
            int obtained = Math.max(0, ownedAfter - candidate.ownedBefore);
            // outputAfter stays -1 if the slot index no longer exists, and becomes 0 when the slot
            // holds a different item.
            int outputAfter = -1;
            if (candidate.slotId >= 0 && candidate.slotId < current.field_7761.size()) {
                class_1799 remainingOutput = current.method_7611(candidate.slotId).method_7677();
                outputAfter = remainingOutput.method_31574(candidate.item) ? remainingOutput.method_7947() : 0;
            }
            // Passing cookingPot false means only obtained, resultCount and the two ingredient
            // totals decide; that branch does not consult the output arguments.
            if (MasteryCraftEvidence.confirmed(false, obtained, candidate.resultCount,
                    candidate.ingredientsBefore, ingredientsAfter, candidate.resultCount, outputAfter)) {
                // The ingredient totals are passed so they enter the proof hash; event parts start
                // at 0.
                report(candidate, candidate.itemId, obtained, candidate.ingredientsBefore, ingredientsAfter, 0);
                // A gain already reported is not counted again by other pending clicks on the same item.
                for (Candidate other : PENDING)
                    if (other.item == candidate.item) other.ownedBefore = Math.max(other.ownedBefore, ownedAfter);
            } else if (candidate.ticks < 40) PENDING.addLast(candidate);
        }
    }

    /**
     * Asks the world's method_8433 for a class_3956.field_17545 match against the crafting input
     * reached through the accessor, and returns that match's comp_1932 as text; any failure falls
     * through to the fallback.
     */
    private static String resolveRecipe(class_1703 handler, class_1657 player, String itemId, boolean cooking) {
        if (handler instanceof class_1714 crafting) {
            try {
                class_8566 input = ((CraftingScreenHandlerAccessor) crafting).velneza$getCraftingInput();
                var recipe = player.method_37908().method_8433()
                        .method_8132(class_3956.field_17545, input.method_59961(), player.method_37908());
                if (recipe.isPresent()) return recipe.get().comp_1932().toString();
            } catch (Throwable ignored) {}
        }
        // Fallback for cooking uses the item path after the first colon, so item mod:stew gives
        // cobblemon:cooking_pot/stew and an id without a colon is used whole; otherwise the result
        // is blank, which beforeClick treats as untracked.
        return cooking ? "cobblemon:cooking_pot/" + itemId.substring(itemId.indexOf(':') + 1) : "";
    }

    /**
     * Crafting mode sums the stack counts of the accessor's crafting input and returns -1 if the
     * accessor fails. Otherwise it sums every slot except the output, leaving out slots backed by
     * the player's method_31548().
     */
    private static int ingredientCount(class_1703 handler, class_1657 player, int outputSlot, boolean crafting) {
        if (crafting) {
            try {
                int sum = 0;
                for (class_1799 stack : ((CraftingScreenHandlerAccessor) handler)
                        .velneza$getCraftingInput().method_51305()) sum += stack.method_7947();
                return sum;
            } catch (Throwable ignored) { return -1; }
        }
        int sum = 0;
        for (int i = 0; i < handler.field_7761.size(); i++)
            if (i != outputSlot) {
                class_1735 slot = handler.field_7761.get(i);
                if (slot.field_7871 != player.method_31548()) sum += slot.method_7677().method_7947();
            }
        return sum;
    }

    /**
     * Counts the item in every index below method_5439 of the player's method_31548(), plus the
     * open handler's method_34255 stack, or an empty stack when no handler is open.
     */
    private static int countOwned(class_1657 player, class_1792 item) {
        int count = 0;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_31574(item)) count += stack.method_7947();
        }
        class_1799 cursor = player.field_7512 == null ? class_1799.field_8037 : player.field_7512.method_34255();
        if (cursor.method_31574(item)) count += cursor.method_7947();
        return count;
    }


    /**
     * Builds totals per item id of MasteryCraftCatalog-eligible stacks from the same places
     * countOwned reads; a null player yields an empty map, and stacks of one id in several slots
     * are summed.
     */
    private static Map<String, Integer> eligibleOwned(class_1657 player) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (player == null) return counts;
        for (int i = 0; i < player.method_31548().method_5439(); i++) addEligible(counts, player.method_31548().method_5438(i));
        if (player.field_7512 != null) addEligible(counts, player.field_7512.method_34255());
        return counts;
    }

    private static void addEligible(Map<String, Integer> counts, class_1799 stack) {
        if (stack == null || stack.method_7960()) return;
        String id = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        // Negative counts are floored to 0 before merging.
        if (MasteryCraftCatalog.eligible(id)) counts.merge(id, Math.max(0, stack.method_7947()), Integer::sum);
    }
    /**
     * Caps the total at 256, then emits one event per chunk of up to 64. Example: obtained 130
     * sends 64, 64 and 2 with parts initialPart, +1 and +2, while obtained 0 sends nothing.
     */
    private static void report(Candidate candidate, String itemId, int obtained, int ingredientsBefore,
                               int ingredientsAfter, int initialPart) {
        int remaining = Math.min(256, Math.max(0, obtained));
        int part = initialPart;
        // Makes the item id safe for use in a key: cobblemon:apricorn becomes cobblemon_apricorn,
        // and any character other than a letter, digit, underscore or hyphen becomes an
        // underscore.
        String eventItem = itemId.replace(':', '_').replaceAll("[^a-zA-Z0-9_-]", "_");
        while (remaining > 0) {
            int quantity = Math.min(64, remaining);
            JsonObject metadata = new JsonObject();
            metadata.addProperty("handler_kind", candidate.handlerKind);
            metadata.addProperty("item_id", itemId);
            // Cooking-pot candidates carry no recipe, so one is built from each reported item id.
            String recipe = "cobblemon_cooking_pot".equals(candidate.handlerKind)
                    ? "cobblemon:cooking_pot/" + itemId.substring(itemId.indexOf(':') + 1)
                    : candidate.recipeId;
            metadata.addProperty("recipe_id", recipe);
            metadata.addProperty("quantity", quantity);
            // The hash ties the chunk to this click's eventId, recipe, ingredient totals, action
            // type and syncId. Quantity is not included, so every chunk of one report shares the
            // hash, while the event key keeps the chunks apart.
            metadata.addProperty("proof_hash", hash(candidate.eventId + "|" + recipe + "|" + itemId + "|"
                    + ingredientsBefore + "|" + ingredientsAfter + "|" + candidate.actionType + "|" + candidate.syncId));
            EphemeralActivityTracker.reportMasteryEvent("mastery_craft_output",
                    candidate.eventId + ":" + eventItem + ":" + part++, metadata);
            remaining -= quantity;
        }
    }

    private static boolean isRewardedItem(String itemId) {
        return MasteryCraftCatalog.eligible(itemId);
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 text; if the digest cannot be created, it
     * returns the hex of String.hashCode instead.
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
     * One tracked click. ownedBefore and ticks are its only mutable fields: tick counts ticks and
     * raises ownedBefore after another click's gain on the same item.
     */
    private static final class Candidate {
        final int syncId, slotId; final class_1713 actionType; final String handlerClass; final class_1792 item;
        final String itemId, recipeId; final int resultCount, ingredientsBefore; int ownedBefore; final String handlerKind;
        final Map<String, Integer> eligibleBefore; final String eventId; int ticks;

        Candidate(int syncId, int slotId, class_1713 actionType, String handlerClass, class_1792 item, String itemId,
                  int resultCount, String recipeId, int ownedBefore, int ingredientsBefore, String handlerKind,
                  int ticks, Map<String, Integer> eligibleBefore, String eventId) {
            this.syncId = syncId; this.slotId = slotId; this.actionType = actionType; this.handlerClass = handlerClass;
            // resultCount is floored to 1, so a zero or negative output count still forms a batch
            // of 1.
            this.item = item; this.itemId = itemId; this.resultCount = Math.max(1, resultCount); this.recipeId = recipeId;
            this.ownedBefore = ownedBefore; this.ingredientsBefore = ingredientsBefore; this.handlerKind = handlerKind;
            // eligibleBefore is held as an unmodifiable Map.copyOf, or as an empty map when none
            // is given.
            this.ticks = ticks; this.eligibleBefore = eligibleBefore == null ? Map.of() : Map.copyOf(eligibleBefore);
            this.eventId = eventId;
        }
        /**
         * Cooking-pot snapshots have no single item: item is null, ids are blank and resultCount
         * is 1. handlerKind routes them to the cooking branch in tick and to the recipe built in
         * report.
         */
        static Candidate cookingPot(int syncId, int slotId, class_1713 actionType, String handlerClass,
                Map<String, Integer> before, String eventId) {
            return new Candidate(syncId, slotId, actionType, handlerClass, null, "", 1, "", 0, 0,
                    "cobblemon_cooking_pot", 0, before, eventId);
        }
        boolean cookingPot() { return "cobblemon_cooking_pot".equals(handlerKind); }
    }

    /**
     * Clears the unqueued snapshot and every pending one; runs on disconnect and when tick finds
     * no player.
     */
    static void reset() { prepared = null; PENDING.clear(); }
}
