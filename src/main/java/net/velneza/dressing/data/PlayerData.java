/*
 * Holds one player's dressing state: level and XP figures plus, for each category, a map from slot
 * index to the equipped item. The constructor seeds an empty slot map for every category, so
 * getEquipped, unequip, nextFreeSlot and clearAllEquipped can look a category up without null
 * checks. How many slots count as usable comes from the category, given the expertise and global
 * levels, and updateLevels replaces all those figures at once. The aura methods flatten the
 * particle and trail categories into one compact row of filled cells, and auraTargetSlot maps a
 * selected cell back to its real slot.
 */
package net.velneza.dressing.data;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerData {

    private final String playerUuid;
    private int globalLevel;
    private int globalXp;
    private int globalXpRequired;
    private double globalXpPercent;

    /** Expertise tree level. */
    private int expertiseLevel;

    /**
     * Within one category an item id is meant to sit in at most one slot; equip keeps this by
     * removing other slots that hold the same id.
     */
    private final Map<DressingCategory, Map<Integer, DressingItem>> equipped;

    public PlayerData(String playerUuid, int globalLevel, int expertiseLevel) {
        this.playerUuid = playerUuid;
        this.globalLevel = globalLevel;
        this.expertiseLevel = expertiseLevel;
        this.globalXp = 0;
        // Placeholder XP figures that stay in place until the first updateLevels call.
        this.globalXpRequired = 100;
        this.globalXpPercent = 0.0;
        this.equipped = new EnumMap<>(DressingCategory.class);

        for (DressingCategory cat : DressingCategory.values()) {
            equipped.put(cat, new HashMap<>());
        }
    }

    public String getPlayerUuid() { return playerUuid; }
    public int getGlobalLevel() { return globalLevel; }
    public int getExpertiseLevel() { return expertiseLevel; }
    public int getGlobalXp() { return globalXp; }
    public int getGlobalXpRequired() { return globalXpRequired; }
    public double getGlobalXpPercent() { return globalXpPercent; }

    public int getActiveSlots(DressingCategory category) {
        return category.getActiveSlots(expertiseLevel, globalLevel);
    }

    public DressingItem getEquipped(DressingCategory category, int slotIndex) {
        return equipped.get(category).get(slotIndex);
    }

    /**
     * Any other slot holding the same item id is unequipped and dropped first, then the item
     * replaces whatever was in slotIndex. Moving an item from slot 0 to slot 2 therefore leaves
     * slot 0 empty.
     */
    public void equip(DressingCategory category, int slotIndex, DressingItem item) {
        Map<Integer, DressingItem> slots = equipped.get(category);
        if (slots == null) {
            slots = new HashMap<>();
            equipped.put(category, slots);
        }

        // Remove the same item from other slots in this category
        slots.entrySet().removeIf(e -> {
            // The entry at slotIndex itself is left alone here, because put below replaces it.
            if (e.getKey() != slotIndex && e.getValue().getItemId().equals(item.getItemId())) {
                e.getValue().unequip();
                return true;
            }
            return false;
        });

        DressingItem previous = slots.put(slotIndex, item);
        // Re-equipping the same instance in its own slot skips unequip, and the setEquipped call
        // below marks it again.
        if (previous != null && previous != item) {
            previous.unequip();
        }
        item.setEquipped(true, slotIndex);
    }

    public void unequip(DressingCategory category, int slotIndex) {
        // remove returns null for an empty slot, so unequipping an empty slot does nothing.
        DressingItem item = equipped.get(category).remove(slotIndex);
        if (item != null) {
            item.unequip();
        }
    }

    /** Remove a specific item from wherever it is equipped (any slot). */
    public void unequipItem(DressingItem item) {
        Map<Integer, DressingItem> slots = equipped.get(item.getCategory());
        // Matches by item id, not by instance, so every slot holding that id is cleared and each
        // holder is unequipped.
        slots.entrySet().removeIf(e -> {
            if (e.getValue().getItemId().equals(item.getItemId())) {
                e.getValue().unequip();
                return true;
            }
            return false;
        });
    }

    /**
     * Returns the first index below the active slot count with no entry, or -1 when all are taken
     * or the count is 0. With slots {0, 2} filled and 3 active, the result is 1. Entries at or
     * above the count are ignored.
     */
    public int nextFreeSlot(DressingCategory category) {
        Map<Integer, DressingItem> slots = equipped.get(category);
        int activeSlots = getActiveSlots(category);
        for (int i = 0; i < activeSlots; i++) {
            if (!slots.containsKey(i)) return i;
        }
        return -1;
    }

    public boolean isCategoryUnlocked(DressingCategory category) {
        return category.isUnlocked(globalLevel);
    }

    /** Lowest slot holding the given item in this category, or -1 if it is not equipped. */
    public int findEquippedSlot(DressingCategory category, String itemId) {
        Map<Integer, DressingItem> slots = equipped.get(category);
        if (slots == null || itemId == null) return -1;
        int found = -1;
        for (Map.Entry<Integer, DressingItem> entry : slots.entrySet()) {
            // The slot map is a HashMap with no key order, so keys are compared to keep the
            // lowest. With the same id in slots 3 and 1, the result is 1.
            if (itemId.equals(entry.getValue().getItemId()) && (found < 0 || entry.getKey() < found)) {
                found = entry.getKey();
            }
        }
        return found;
    }

    // ========== Aura slots (Particules + Traînées) ==========
    public record AuraSlot(DressingCategory category, int slot, DressingItem item) {}

    /** Number of active aura slots for the toggled categories. */
    public int getAuraRowSlots(boolean particles, boolean trails) {
        // Toggled-off categories count as 0. For example, 2 particle slots plus 3 trail slots with
        // both toggled gives 5.
        return (particles ? getActiveSlots(DressingCategory.PARTICULES) : 0)
                + (trails ? getActiveSlots(DressingCategory.TRAINER) : 0);
    }

    /** Compact list of equipped aura slots (Particules first, then Traînées). */
    public List<AuraSlot> getAuraRow(boolean particles, boolean trails) {
        List<AuraSlot> row = new ArrayList<>();
        if (particles) addAuraCells(row, DressingCategory.PARTICULES);
        if (trails) addAuraCells(row, DressingCategory.TRAINER);
        return row;
    }

    /**
     * Maps the selected aura cell to its real slot for an item of the given category.
     * @return the real slot index in that category, or -1 if the selected cell does not match it
     */
    public int auraTargetSlot(DressingItem item, int selectedCell, boolean particles, boolean trails) {
        List<AuraSlot> row = getAuraRow(particles, trails);
        // The row holds only filled cells, so a cell index is not a slot index. With particle
        // slots 0 and 2 filled and trail slot 0 filled, the row is [P0, P2, T0]. Cell 1 then gives
        // slot 2 for a particle item and -1 for a trail item.
        if (item == null || selectedCell < 0 || selectedCell >= row.size()) return -1;
        AuraSlot cell = row.get(selectedCell);
        return cell.category() == item.getCategory() ? cell.slot() : -1;
    }

    private void addAuraCells(List<AuraSlot> row, DressingCategory category) {
        int active = getActiveSlots(category);
        // Only slots below the active count are visited, so items still stored in higher slots are
        // left out of the row.
        for (int i = 0; i < active; i++) {
            DressingItem item = getEquipped(category, i);
            if (item != null) row.add(new AuraSlot(category, i, item));
        }
    }

    public void updateLevels(int globalLevel, int expertiseLevel, int globalXp, int globalXpRequired, double globalXpPercent) {
        this.globalLevel = globalLevel;
        this.expertiseLevel = expertiseLevel;
        this.globalXp = globalXp;
        this.globalXpRequired = globalXpRequired;
        this.globalXpPercent = globalXpPercent;
    }

    /**
     * Empties each category's map in place, keeping the maps so later lookups stay non-null. The
     * items' own equipped state is not changed here.
     */
    public void clearAllEquipped() {
        for (DressingCategory cat : DressingCategory.values()) {
            equipped.get(cat).clear();
        }
    }
}
