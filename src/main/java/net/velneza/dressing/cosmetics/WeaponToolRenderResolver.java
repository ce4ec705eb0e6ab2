/*
 * Collects a player's equipped weapon and tool cosmetics and matches them to the items held in
 * each hand. For the client's own player the list comes from preview state or the local manager;
 * for anyone else it comes from the remote cache, and only all-digit ids are kept. A held stack
 * maps to a HeldType by its item class, and a cosmetic maps to one through the known command table
 * or, failing that, keywords in its name. The first cosmetic in list order whose type equals the
 * held type is chosen, and the off hand skips whatever the main hand would take.
 */
package net.velneza.dressing.cosmetics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velneza.dressing.DressingPreviewState;
import net.velneza.dressing.RemoteDressingCache;
import net.velneza.dressing.data.DressingCategory;
import net.velneza.dressing.data.DressingItem;
import net.velneza.dressing.manager.DressingManager;
import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1794;
import net.minecraft.class_1799;
import net.minecraft.class_1810;
import net.minecraft.class_1819;
import net.minecraft.class_1821;
import net.minecraft.class_1829;
import net.minecraft.class_310;
import net.minecraft.class_742;

/**
 * Central equipment resolver for first-person and player-model weapon/tool rendering.
 *
 * Equipped cosmetics are identified by their category and slot.
 */
public final class WeaponToolRenderResolver {
    private WeaponToolRenderResolver() {}

    /**
     * key() joins category id and slot into a string used by firstMatching, while sameSlot
     * compares the same two fields directly.
     */
    public record EquippedCosmetic(String id, int command, DressingCategory category, int slot) {
        String key() {
            return category.id + ":" + slot;
        }
    }

    /**
     * Checks the held item before calling getEquipped, so the list is only built when there is
     * something to match.
     */
    public static EquippedCosmetic resolveForHand(class_742 player, class_1799 heldStack, boolean offHand) {
        if (player == null || !isSupportedHeldItem(heldStack)) {
            return null;
        }
        return resolveForHand(player, heldStack, offHand, getEquipped(player));
    }

    public static EquippedCosmetic resolveForHand(class_742 player, class_1799 heldStack, boolean offHand,
            List<EquippedCosmetic> equipped) {
        if (player == null || !isSupportedHeldItem(heldStack) || equipped == null) {
            return null;
        }

        // Resolves the main hand first and excludes its pick. With one sword cosmetic and swords
        // in both hands, the main hand gets it and the off hand gets null; with two, the off hand
        // gets the second.
        EquippedCosmetic reservedByMain = null;
        if (offHand && isSupportedHeldItem(player.method_6047())) {
            reservedByMain = firstMatching(player, equipped, player.method_6047(), null);
        }
        return firstMatching(player, equipped, heldStack, reservedByMain);
    }

    public static boolean sameSlot(EquippedCosmetic first, EquippedCosmetic second) {
        return first != null && second != null
                && first.category() == second.category()
                && first.slot() == second.slot();
    }

    /**
     * Returns the first non-excluded cosmetic of the held type, so list order decides ties, and
     * weapon slots come before tool slots.
     */
    private static EquippedCosmetic firstMatching(class_742 player, List<EquippedCosmetic> equipped,
            class_1799 heldStack, EquippedCosmetic excluded) {
        HeldType heldType = HeldType.from(heldStack);
        if (heldType == HeldType.NONE) {
            return null;
        }

        for (EquippedCosmetic cosmetic : equipped) {
            if (excluded != null && excluded.key().equals(cosmetic.key())) {
                continue;
            }
            if (cosmeticType(player, cosmetic) == heldType) {
                return cosmetic;
            }
        }
        return null;
    }

    public static List<EquippedCosmetic> getEquipped(class_742 player) {
        // Capacity is sized to the total slot count of both categories.
        List<EquippedCosmetic> result = new ArrayList<>(
                DressingCategory.ARMES.getSlotCount() + DressingCategory.OUTILS.getSlotCount());
        class_310 client = class_310.method_1551();
        // A null client player makes every player count as remote.
        boolean local = client.field_1724 != null && client.field_1724.method_5667().equals(player.method_5667());

        if (local) {
            DressingManager manager = DressingManager.getInstance();
            DressingItem weaponPreview = DressingPreviewState.get(DressingCategory.ARMES);
            DressingItem toolPreview = DressingPreviewState.get(DressingCategory.OUTILS);
            // A preview replaces the whole category with one entry at slot 0, hiding that
            // category's equipped slots while it is set.
            if (weaponPreview != null) {
                addNumeric(result, weaponPreview.getItemId(), DressingCategory.ARMES, 0);
            } else {
                collectLocal(result, manager, DressingCategory.ARMES);
            }
            if (toolPreview != null) {
                addNumeric(result, toolPreview.getItemId(), DressingCategory.OUTILS, 0);
            } else {
                collectLocal(result, manager, DressingCategory.OUTILS);
            }
        } else {
            RemoteDressingCache.RemoteEquipment equipment = RemoteDressingCache.get(player.method_5667());
            // With no cached entry for the player, the list stays empty and nothing is rendered
            // for them.
            if (equipment != null) {
                collectRemote(result, equipment, DressingCategory.ARMES);
                collectRemote(result, equipment, DressingCategory.OUTILS);
            }
        }
        return result;
    }

    private static void collectLocal(List<EquippedCosmetic> target, DressingManager manager,
            DressingCategory category) {
        for (int slot = 0; slot < category.getSlotCount(); slot++) {
            DressingItem item = manager.getEquippedItem(category, slot);
            if (item != null) {
                addNumeric(target, item.getItemId(), category, slot);
            }
        }
    }

    private static void collectRemote(List<EquippedCosmetic> target,
            RemoteDressingCache.RemoteEquipment equipment, DressingCategory category) {
        for (int slot = 0; slot < category.getSlotCount(); slot++) {
            // Every slot is passed on, and addNumeric drops ids that are null or not all digits.
            addNumeric(target, equipment.getItemId(category.id, slot), category, slot);
        }
    }

    private static void addNumeric(List<EquippedCosmetic> target, String id, DressingCategory category, int slot) {
        // matches requires the whole string to be digits, so an empty string, "12a" or "-5" is
        // skipped.
        if (id == null || !id.matches("\\d+")) {
            return;
        }
        try {
            target.add(new EquippedCosmetic(id, Integer.parseInt(id), category, slot));
        } catch (NumberFormatException ignored) {
            // Digits that do not fit in an int are skipped.
        }
    }

    /**
     * The command table wins over the name, and a null name gives NONE, so such a cosmetic never
     * matches a hand. Keyword order matters because matching is by substring: "golden pickaxe"
     * contains "axe" but hits the pickaxe test first and yields PICKAXE.
     */
    private static HeldType cosmeticType(class_742 player, EquippedCosmetic cosmetic) {
        HeldType known = knownType(cosmetic.command());
        if (known != HeldType.NONE) {
            return known;
        }

        String name = DressingManager.getCosmeticName(player, cosmetic.id());
        if (name == null) {
            return HeldType.NONE;
        }

        String lower = name.toLowerCase(Locale.ROOT);
        if (containsAny(lower, "pioche", "pickaxe")) return HeldType.PICKAXE;
        if (containsAny(lower, "pelle", "shovel")) return HeldType.SHOVEL;
        if (containsAny(lower, "houe", "hoe")) return HeldType.HOE;
        if (containsAny(lower, "hache", "axe", "battleaxe")) return HeldType.AXE;
        if (containsAny(lower, "arc", "bow")) return HeldType.BOW;
        if (containsAny(lower, "shield", "bouclier")) return HeldType.SHIELD;
        if (containsAny(lower, "épée", "epee", "sword", "dague", "dagger", "spear", "staff", "hammer", "scythe")) {
            return HeldType.SWORD;
        }
        return HeldType.NONE;
    }

    /**
     * Maps known cosmetic model numbers to their held item type.
     */
    private static HeldType knownType(int command) {
        // Any command not listed gives NONE, which sends cosmeticType on to the name check.
        return switch (command) {
            case 1100001, 1100008, 1200001, 1200004, 1200005, 1300001, 1400001,
                    1400004, 1400005, 1500005, 1500007, 1500008, 1500009, 1500010,
                    1600001, 1600002, 1600003, 1600004 -> HeldType.SWORD;
            case 1100002, 1100003, 1200002, 1400002, 1500001 -> HeldType.AXE;
            case 1100004, 1200003, 1400003, 1500006 -> HeldType.BOW;
            case 1100005, 1500003 -> HeldType.PICKAXE;
            case 1100006, 1500004 -> HeldType.SHOVEL;
            case 1100007, 1500002 -> HeldType.HOE;
            case 1500011 -> HeldType.SHIELD;
            default -> HeldType.NONE;
        };
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }

    private static boolean isSupportedHeldItem(class_1799 stack) {
        return HeldType.from(stack) != HeldType.NONE;
    }

    private enum HeldType {
        NONE,
        SWORD,
        AXE,
        PICKAXE,
        SHOVEL,
        HOE,
        BOW,
        SHIELD;

        /**
         * Tests run in order and the first match wins. Two item classes both map to BOW, and a
         * null or empty stack gives NONE.
         */
        static HeldType from(class_1799 stack) {
            if (stack == null || stack.method_7960()) {
                return NONE;
            }
            class_1792 item = stack.method_7909();
            if (item instanceof class_1829) return SWORD;
            if (item instanceof class_1743) return AXE;
            if (item instanceof class_1810) return PICKAXE;
            if (item instanceof class_1821) return SHOVEL;
            if (item instanceof class_1794) return HOE;
            if (item instanceof class_1753 || item instanceof class_1764) return BOW;
            if (item instanceof class_1819) return SHIELD;
            return NONE;
        }
    }
}
