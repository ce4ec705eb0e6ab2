/*
 * Builds a checklist from a list of undelivered crate items, merging lots that share a canonical
 * id, cleaned name and normalized nbt into one row whose required count is lots times bundle size.
 * While tracking is active, updateInventoryCounts rebuilds every row's count from zero, first from
 * the player's inventory slots and then from the cursor, passing each stack through creditStack.
 * Once all rows are complete it sends a single chat message with a clickable resolve-all command.
 * renderHud recounts on every call, draws the card and stops tracking 12 seconds after that
 * message, while onDrawSlot recounts at most once per 40 ms and tints matching slots. All state is
 * static and shared by these calls, startTracking fills it, and stopTracking resets it.
 */
package net.velneza.client.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.velneza.pokevent.PokeventCrateScreen;
import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

/**
 * Tracks the items still to be collected from a player's pending admin cases.
 * Aggregates matching lots into single lines, highlights matching slots,
 * and once everything is in the inventory prints a chat link that, when clicked,
 * runs /velneza admin cases resolve-all <target>.
 */
public class AdminCaseClaimTracker {

    /**
     * One checklist row: the target fields are fixed at construction, and currentQuantity is the
     * only mutable part, rewritten by each recount.
     */
    public static class TrackedItem {
        public final String name;
        public final String itemId;
        public final String nbt;
        public final class_1799 templateStack;
        public final int requiredQuantity;
        public int currentQuantity = 0; // Quantity possessed in actual inventory (including cursor)

        public TrackedItem(String name, String itemId, String nbt, int requiredQuantity) {
            this(name, itemId, nbt, null, requiredQuantity);
        }

        /**
         * A null name, id or nbt becomes an empty string after trimming, and requiredQuantity is
         * raised to at least 1, so a request of 0 or less still yields a row that needs one unit.
         */
        public TrackedItem(String name, String itemId, String nbt, class_1799 template, int requiredQuantity) {
            this.name = name != null ? name.trim() : "";
            this.itemId = itemId != null ? itemId.trim() : "";
            this.nbt = nbt != null ? nbt.trim() : "";
            this.requiredQuantity = Math.max(1, requiredQuantity);
            // A supplied template is kept only when it is non-null and fails the method_7960
            // check. Otherwise the template is resolved again from the trimmed id and nbt. Any
            // exception or unusable result falls back to class_1799.field_8037.
            if (template != null && !template.method_7960()) {
                this.templateStack = template;
            } else {
                // Resolve the template here in case it wasn't pre-calculated.
                class_1799 computed = null;
                try {
                    computed = PokeventCrateScreen.getItemStack(this.itemId, this.nbt);
                } catch (Exception ignored) {}
                this.templateStack = (computed != null && !computed.method_7960()) ? computed : class_1799.field_8037;
            }
        }

        public boolean isComplete() {
            // Surplus also counts as complete. With required 3 and current 5 this returns true,
            // and getMissing returns 0 rather than -2.
            return currentQuantity >= requiredQuantity;
        }

        public int getMissing() {
            return Math.max(0, requiredQuantity - currentQuantity);
        }

        public int getPossessed() {
            return currentQuantity;
        }
    }

    /**
     * Shared static state. active gates every hook. allCompletedNotified keeps the chat notice to
     * a single send, and allCompletedTime drives the 12-second auto-stop in renderHud.
     */
    private static boolean active = false;
    private static String targetPlayer = "";
    private static final List<TrackedItem> trackedItems = new ArrayList<>();
    private static boolean allCompletedNotified = false;
    private static long allCompletedTime = 0;
    /**
     * Time of the last recount started from onDrawSlot, used to throttle that recount to once per
     * 40 ms.
     */
    private static long lastInvCheckMs = 0;

    public static boolean isTracking() {
        return active;
    }

    public static String getTargetPlayer() {
        return targetPlayer;
    }

    public static List<TrackedItem> getTrackedItems() {
        // Callers get a read-only view, but the rows inside it stay mutable and the view follows
        // later clears and rebuilds of the list.
        return Collections.unmodifiableList(trackedItems);
    }

    /**
     * Instantiates the tracker with a cleaned, deduplicated array derived from pending cases.
     */
    public static void startTracking(String player, List<BackendSync.CrateItem> items) {
        // Completion state and previous rows are dropped first, so starting for another player
        // replaces the old checklist instead of merging with it. A null or blank player falls back
        // to the default name.
        active = true;
        targetPlayer = player != null && !player.isBlank() ? player.trim() : "Joueur";
        allCompletedNotified = false;
        allCompletedTime = 0;
        trackedItems.clear();

        if (items != null) {
            // LinkedHashMap keeps groups in first-seen order, which sets both the HUD row order
            // and the order in which creditStack fills rows.
            Map<String, TrackedItemBuilder> map = new LinkedHashMap<>();
            for (BackendSync.CrateItem it : items) {
                if (it == null || it.isDelivered()) continue;

                String rawClean = class_124.method_539(it.name != null ? it.name : "").trim();
                // Id normalization example: "item:minecraft:stone:3" is lowercased, loses the
                // "item:" prefix and, having three parts with a numeric last part, becomes
                // "minecraft:stone". Two-part ids, and ids whose last part is not all digits, are
                // left unchanged.
                String cleanId = it.item_id != null ? it.item_id.trim().toLowerCase(Locale.ROOT) : "";
                if (cleanId.startsWith("item:")) {
                    cleanId = cleanId.substring(5);
                }
                if (cleanId.contains(":")) {
                    String[] parts = cleanId.split(":");
                    if (parts.length > 2 && parts[parts.length - 1].matches("\\d+")) {
                        cleanId = parts[0] + ":" + parts[1];
                    }
                }

                // Null, blank or exactly "{}" nbt counts as none. Any other value has all
                // whitespace removed, so "{a: 1}" and "{a:1}" produce the same key.
                String nbtStr = it.nbt != null && !it.nbt.isBlank() && !it.nbt.equals("{}") 
                                ? it.nbt.trim().replaceAll("\\s+", "") 
                                : "";

                // The template is resolved from the raw, untrimmed id and nbt. An exception leaves
                // it null, in which case the cleaned id and a multiplier of 1 are used.
                class_1799 template = null;
                try {
                    template = PokeventCrateScreen.getItemStack(it.item_id, it.nbt);
                } catch (Exception ignored) {}

                String canonicalId = cleanId;
                int bundleMultiplier = 1;
                // With a usable template, its registry id from class_7923.field_41178 replaces the
                // cleaned id. A method_7947 result above 1 becomes the multiplier applied to every
                // lot.
                if (template != null && !template.method_7960()) {
                    canonicalId = class_7923.field_41178.method_10221(template.method_7909()).toString().toLowerCase(Locale.ROOT);
                    if (template.method_7947() > 1) {
                        bundleMultiplier = template.method_7947();
                    }
                }

                // A blank name falls back to the canonical id, or to "Lot Inconnu" when that is
                // blank as well.
                String cleanName = rawClean.isBlank() ? (!canonicalId.isBlank() ? canonicalId : "Lot Inconnu") : rawClean;
                // The name is lowercased in the key, so lots differing only in letter case merge
                // into one row. The first item seen supplies that row's name, raw id, raw nbt and
                // template.
                String groupKey = canonicalId + "||" + cleanName.toLowerCase(Locale.ROOT) + "||" + nbtStr;
                // A quantity of 0 or less counts as one lot. For example, 3 lots with a multiplier
                // of 16 add 48 units to the group.
                int lotCount = it.quantity > 0 ? it.quantity : 1;
                int totalUnits = lotCount * bundleMultiplier;

                class_1799 finalTemplate = template;
                // computeIfAbsent keeps the first builder for a key, and later duplicates only add
                // units. finalTemplate exists because the lambda needs an effectively final copy.
                map.computeIfAbsent(groupKey, k -> new TrackedItemBuilder(cleanName, it.item_id, it.nbt, finalTemplate))
                   .addQty(totalUnits);
            }

            for (TrackedItemBuilder builder : map.values()) {
                // The TrackedItem constructor resolves the template again whenever the builder's
                // template is null or unusable.
                trackedItems.add(new TrackedItem(builder.name, builder.itemId, builder.nbt, builder.template, builder.quantity));
            }
        }

        // If no undelivered item remained, tracking is switched off again, so active is false
        // after this call and toggle reports false.
        if (trackedItems.isEmpty()) {
            stopTracking();
        }
    }

    public static void stopTracking() {
        active = false;
        targetPlayer = "";
        trackedItems.clear();
        allCompletedNotified = false;
        allCompletedTime = 0;
    }

    public static boolean toggle(String player, List<BackendSync.CrateItem> items) {
        // The names are compared after trimming and without regard to case, and a null player
        // compares as an empty string. A match while active stops tracking. Any other case
        // restarts tracking with the new items and returns whether any rows were built.
        if (active && targetPlayer.equalsIgnoreCase(player != null ? player.trim() : "")) {
            stopTracking();
            return false;
        } else {
            startTracking(player, items);
            return active;
        }
    }

    /**
     * Compares a potential slot object/cursor item against a specific pending parcel goal.
     */
    public static boolean matches(class_1799 stack, TrackedItem target) {
        // Matching has two stages: an item gate, then a name check that decides the result.
        if (stack == null || stack.method_7960() || target == null) return false;

        String stackCleanName = class_124.method_539(stack.method_7964().getString()).trim();
        String targetCleanName = class_124.method_539(target.name).trim();

        String stackRegId = class_7923.field_41178.method_10221(stack.method_7909()).toString().toLowerCase(Locale.ROOT);
        // The same prefix and numeric-suffix stripping as in startTracking, applied to the already
        // trimmed stored id.
        String targetCleanId = target.itemId.toLowerCase(Locale.ROOT);
        if (targetCleanId.startsWith("item:")) {
            targetCleanId = targetCleanId.substring(5);
        }
        if (targetCleanId.contains(":")) {
            String[] parts = targetCleanId.split(":");
            if (parts.length > 2 && parts[parts.length - 1].matches("\\d+")) {
                targetCleanId = parts[0] + ":" + parts[1];
            }
        }

        // Step 1. Mandatory ID match
        if (target.templateStack != null && !target.templateStack.method_7960()) {
            // When the template is usable, only method_31574 against the template's method_7909
            // gates the stack, and the id string is ignored in this branch.
            if (!stack.method_31574(target.templateStack.method_7909())) {
                return false;
            }
            // Match variant models if present
            class_9280 targetCmd = target.templateStack.method_57824(class_9334.field_49637);
            // A stack needs an equal comp_2382 only when the template carries a field_49637
            // component. A template without one accepts stacks with or without it.
            if (targetCmd != null) {
                class_9280 stackCmd = stack.method_57824(class_9334.field_49637);
                if (stackCmd == null || stackCmd.comp_2382() != targetCmd.comp_2382()) {
                    return false;
                }
            }
        } else {
            // Without a usable template, the id is compared only when it contains a colon. A blank
            // or colonless id skips the item gate entirely and leaves the decision to the name
            // check.
            if (!targetCleanId.isBlank() && targetCleanId.contains(":")) {
                if (!stackRegId.equals(targetCleanId)) {
                    return false;
                }
            }
        }

        // Step 2. Name & Display compatibility check
        boolean hasTargetName = !targetCleanName.isBlank() && !targetCleanName.equalsIgnoreCase(targetCleanId);
        // A target name equal to its cleaned id, which startTracking produces for unnamed lots,
        // counts as no name. For example, name "minecraft:stone" with id "minecraft:stone" gives
        // false.
        if (hasTargetName) {
            if (stackCleanName.equalsIgnoreCase(targetCleanName)) {
                return true; // Exact custom/translated name match
            } else {
                // If stack has a custom name anvil'd directly on it, bail out
                if (hasCustomName(stack)) {
                    return false;
                }
                // Allow the item's default name to match the expected name
                String defaultItemName = class_124.method_539(stack.method_7909().method_7848().getString()).trim();
                // Compares the name from the stack item's method_7848, which ignores any
                // field_49631 name on the stack itself.
                if (defaultItemName.equalsIgnoreCase(targetCleanName)) {
                    return true;
                }
                // Fall back to the template's displayed name if it carries no custom name
                if (target.templateStack != null && !target.templateStack.method_7960()) {
                    String templateDefaultName = class_124.method_539(target.templateStack.method_7964().getString()).trim();
                    // The template's displayed name is accepted only when the template has no
                    // field_49631 component, so a renamed template cannot satisfy this path.
                    if (templateDefaultName.equalsIgnoreCase(targetCleanName) && !hasCustomName(target.templateStack)) {
                        return true;
                    }
                }
                return false;
            }
        } else {
            // No name expected: only plain (unrenamed) stacks matching the ID or template item qualify
            if (!hasCustomName(stack)) {
                // Either an id match or a match on the template's item is enough here.
                if (!targetCleanId.isBlank() && stackRegId.equals(targetCleanId)) {
                    return true;
                }
                if (target.templateStack != null && !target.templateStack.method_7960()
                        && stack.method_31574(target.templateStack.method_7909())) {
                    return true;
                }
            }
            return false;
        }
    }

    private static boolean hasCustomName(class_1799 stack) {
        // True when the stack carries a field_49631 component. A null stack gives false.
        return stack != null && stack.method_57826(class_9334.field_49631);
    }

    /**
     * Example: a stack of 10 matching two rows that miss 4 and 3 gives them 4 and 3, and the
     * remaining 3 go to the first row, which ends at 7 of 4. A row filled earlier in the same
     * recount takes 0 but can still be the first row. A stack matching no row credits nothing.
     */
    private static void creditStack(class_1799 stack) {
        int remaining = stack.method_7947();
        TrackedItem first = null;
        for (TrackedItem ti : trackedItems) {
            if (remaining <= 0) break;
            if (!matches(stack, ti)) continue;
            if (first == null) first = ti;
            int take = Math.min(remaining, ti.getMissing());
            ti.currentQuantity += take;
            remaining -= take;
        }
        if (remaining > 0 && first != null) first.currentQuantity += remaining;
    }

    /**
     * Used while drawing chest slots to highlight lots the Admin needs to pick up.
     */
    public static boolean isNeededInChest(class_1799 stack) {
        // Only unfinished rows count, so container stacks for a row stop highlighting once that
        // row is satisfied.
        if (!active || stack == null || stack.method_7960()) return false;
        for (TrackedItem ti : trackedItems) {
            if (!ti.isComplete() && matches(stack, ti)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used while drawing vanilla inventory slots to indicate which of their own items correspond to tracked targets.
     */
    public static boolean isMatchedInPlayerInventory(class_1799 stack) {
        // Unlike isNeededInChest, completed rows still count, so items already collected keep
        // their mark.
        if (!active || stack == null || stack.method_7960()) return false;
        for (TrackedItem ti : trackedItems) {
            if (matches(stack, ti)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Aggregates quantities from the player inventory and the open cursor item.
     * Checks for completion and emits the chat notification.
     */
    public static void updateInventoryCounts(class_310 client) {
        if (!active || client == null || client.field_1724 == null) return;

        // Reset current matched stacks
        for (TrackedItem ti : trackedItems) {
            // Counts restart from zero on every call, so items dropped or moved out of the
            // inventory lower the totals at the next recount.
            ti.currentQuantity = 0;
        }

        // 1. Read player inventory
        class_1661 inv = client.field_1724.method_31548();
        int size = inv.method_5439();
        // Every index up to method_5439 is read, and only stacks that fail the method_7960 check
        // are credited.
        for (int i = 0; i < size; i++) {
            class_1799 stack = inv.method_5438(i);
            if (stack.method_7960()) continue;
            // Each stack fills matching rows in order up to what each still misses; any surplus
            // goes to the first matching row.
            creditStack(stack);
        }

        // 2. Read pickup menu cursor (e.g. while holding items in-hand inside open inventory)
        if (client.field_1724.field_7512 != null) {
            class_1799 cursor = client.field_1724.field_7512.method_34255();
            if (cursor != null && !cursor.method_7960()) {
                creditStack(cursor);
            }
        }

        // 3. Completion check
        boolean allDone = !trackedItems.isEmpty() && trackedItems.stream().allMatch(TrackedItem::isComplete);
        // The flag is set before the message is sent, so later recounts that are still complete
        // send nothing more. It is only cleared by stopTracking, so the notice and green border
        // stay even if items leave the inventory.
        if (allDone && !allCompletedNotified) {
            allCompletedNotified = true;
            allCompletedTime = System.currentTimeMillis();

            if (client.field_1724 != null) {
                client.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.2f);

                // Notify player in chat
                class_5250 prefix = class_2561.method_43470("\u00A78[\u00A76Caisses Admin\u00A78] \u00A7aTous les lots de \u00A7e" + targetPlayer + " \u00A7asont r\u00E9unis dans votre inventaire !\n");
                // The click event carries the resolve-all command built from targetPlayer as it
                // was stored at start, and the hover text names the same player.
                class_5250 action = class_2561.method_43470("\u00A76\u00A7l[ \u279C CLIQUEZ ICI POUR D\u00C9CLARER TOUT DONN\u00C9 \u279C ]")
                        .method_27694(style -> style
                                .method_10977(class_124.field_1065)
                                .method_10982(true)
                                .method_30938(true)
                                .method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza admin cases resolve-all " + targetPlayer))
                                .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("\u00A7aD\u00E9clarer tous les lots de " + targetPlayer + " comme remis.")))
                        );
                client.field_1724.method_7353(prefix.method_10852(action), false);
            }
        }
    }

    /**
     * Draws the tracking card on the right side of the screen.
     */
    public static void renderHud(class_332 context) {
        if (!active) return;

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1772 == null) return;

        // Twelve seconds after the completion notice, tracking clears itself and nothing is drawn.
        // The allCompletedTime > 0 check stops a zero timestamp from triggering this.
        if (allCompletedNotified && allCompletedTime > 0 && System.currentTimeMillis() - allCompletedTime > 12000) {
            stopTracking();
            return;
        }

        // Counts are refreshed on every HUD draw, so the rows reflect the current inventory.
        updateInventoryCounts(client);

        int screenW = client.method_22683().method_4486();
        int screenH = client.method_22683().method_4502();

        int cardW = 205;
        int rowH = 14;
        // Height example: 3 rows give 32 + 42 + 12 = 86 pixels.
        int totalH = 32 + trackedItems.size() * rowH + 12;

        int x = screenW - cardW - 6;
        // The card is centered vertically but never placed above y = 30. For example, a screen
        // height of 200 with a height of 86 gives y = 57.
        int y = Math.max(30, (screenH - totalH) / 2);

        // Dark card background
        int borderColor = allCompletedNotified ? 0xFF30D158 : 0xFFFFB000;
        // The border is green once the completion notice has fired and amber before that.
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, cardW, totalH, 6, 0xEE0B0F19, borderColor, 1);

        // Header Text
        context.method_51439(client.field_1772, class_2561.method_43470("\u00A76\u00A7l\uD83D\uDCE6 \u00C0 R\u00C9CUP\u00C9RER"), x + 8, y + 6, 0xFFFFFFFF, true);
        String playerSub = allCompletedNotified ? "\u00A7a" + targetPlayer + " \u00A72(Complet !)" : "\u00A7e" + targetPlayer;
        context.method_51439(client.field_1772, class_2561.method_43470(playerSub), x + 8, y + 17, 0xFFFFFFFF, true);
        context.method_25294(x + 6, y + 27, x + cardW - 6, y + 28, 0x33FFFFFF);

        int curY = y + 31;
        for (TrackedItem ti : trackedItems) {
            boolean done = ti.isComplete();
            int missing = ti.getMissing();

            String nameTrunc = client.field_1772.method_27523(ti.name, 100);

            // Finished rows show required/required rather than the actual count, so any surplus is
            // not displayed.
            if (done) {
                // Checked item
                String qtyStr = " \u00A7a(" + ti.requiredQuantity + "/" + ti.requiredQuantity + " \u00A72\u2714\u00A7a)";
                String line = "\u00A7a\u2714 \u00A7m" + nameTrunc + "\u00A7r" + qtyStr;
                context.method_51439(client.field_1772, class_2561.method_43470(line), x + 8, curY, 0xFF30D158, true);
            } else {
                // Missing item
                String qtyStr = " \u00A7e(" + ti.currentQuantity + "/" + ti.requiredQuantity + " \u00A77\u2022 \u00A7c" + missing + " mqt" + (missing > 1 ? "s" : "") + "\u00A7e)";
                // Unfinished rows show current/required and the missing count, with an "s" added
                // when more than one is missing. For example, 2 of 5 shows 3 missing with the
                // plural.
                String line = "\u00A7c\u2022 \u00A7f" + nameTrunc + qtyStr;
                context.method_51439(client.field_1772, class_2561.method_43470(line), x + 8, curY, 0xFFCBD5E1, true);
            }
            // Rows are spaced by rowH, matching the height reserved for them in totalH.
            curY += rowH;
        }

        // Stop command hint
        context.method_51439(client.field_1772, class_2561.method_43470("\u00A78/velneza admin cases track stop"), x + 8, y + totalH - 10, 0xFF777777, false);
    }

    /**
     * Highlights slots inside containers that hold tracked items.
     */
    public static void onDrawSlot(class_332 context, class_1735 slot) {
        if (!active || slot == null) return;

        class_1799 stack = slot.method_7677();
        if (stack.method_7960()) return;

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;

        // Debounce inventory updates since this is called per slot
        long now = System.currentTimeMillis();
        // This runs for every drawn slot, so without the 40 ms threshold a screen would recount
        // once per slot per frame.
        if (now - lastInvCheckMs > 40) {
            lastInvCheckMs = now;
            updateInventoryCounts(client);
        }

        // The branch is chosen by comparing the slot's field_7871 by identity with the player's
        // method_31548 result.
        boolean isPlayerInv = slot.field_7871 == client.field_1724.method_31548();
        int sx = slot.field_7873;
        int sy = slot.field_7872;

        if (!isPlayerInv) {
            // Container slots: draw pulsing red marks on items still needed
            if (isNeededInChest(stack)) {
                // The sine keeps alpha between 55 and 165, repeating about every 1131 ms (2π ×
                // 180).
                int alpha = 110 + (int)(55 * Math.sin(now / 180.0)); // Pulse alpha
                // Alpha is shifted into the top byte of the fill color.
                int fillColor = (alpha << 24) | 0x00FF2222;
                int borderColor = 0xFFFF2222;

                context.method_25294(sx, sy, sx + 16, sy + 16, fillColor);
                context.method_49601(sx - 1, sy - 1, 18, 18, borderColor);
            }
        } else {
            // Player inventory: paint green marks on matching items
            if (isMatchedInPlayerInventory(stack)) {
                context.method_25294(sx, sy, sx + 16, sy + 16, 0x4530D158);
                context.method_49601(sx - 1, sy - 1, 18, 18, 0xFF30D158);
            }
        }
    }

    /**
     * Collects units for one group key. quantity starts at 0, but addQty runs right after
     * creation, so each group holds at least lotCount × multiplier, which is 1 or more.
     */
    private static class TrackedItemBuilder {
        final String name;
        final String itemId;
        final String nbt;
        final class_1799 template;
        int quantity = 0;

        TrackedItemBuilder(String name, String itemId, String nbt, class_1799 template) {
            this.name = name;
            this.itemId = itemId;
            this.nbt = nbt;
            this.template = template;
        }

        void addQty(int qty) {
            this.quantity += qty;
        }
    }
}
