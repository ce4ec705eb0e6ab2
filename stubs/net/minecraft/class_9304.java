// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_9304 stands in for ItemEnchantmentsComponent: the enchantments of an item stack, with levels.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class class_9304 {
    private final Map<class_6880<class_1887>, Integer> levels;

    public class_9304(Map<class_6880<class_1887>, Integer> levels) {
        this.levels = new LinkedHashMap<>(levels);
    }

    public Set<class_6880<class_1887>> method_57534() {
        return levels.keySet();
    }

    public int method_57536(class_6880<class_1887> enchantment) {
        return levels.getOrDefault(enchantment, 0);
    }

    public boolean method_57543() {
        return levels.isEmpty();
    }
}
