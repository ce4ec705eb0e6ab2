// Stand-in for Minecraft's PlayerInventory (the host game, which can't be had here): a player's 36 main slots
// (the hotbar first), 4 armor slots and the off hand, numbered in that order. The first hotbar slot is the
// one selected.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_1661 {
    public final List<class_1799> field_7547 = new ArrayList<>(Collections.nCopies(36, class_1799.field_8037));
    private final List<class_1799> armorAndOffHand = new ArrayList<>(Collections.nCopies(5, class_1799.field_8037));

    public int method_5439() { return field_7547.size() + armorAndOffHand.size(); }

    public class_1799 method_5438(int slot) {
        if (slot < 0 || slot >= method_5439()) return class_1799.field_8037;
        return slot < 36 ? field_7547.get(slot) : armorAndOffHand.get(slot - 36);
    }

    public void method_5447(int slot, class_1799 stack) {
        if (slot < 36) field_7547.set(slot, stack);
        else armorAndOffHand.set(slot - 36, stack);
    }
}
