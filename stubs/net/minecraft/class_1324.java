// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1324 stands in for EntityAttributeInstance: an entity's attribute and the modifiers applied
// to it, by id.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1324 {
    private final class_6880<class_1320> attribute;
    private final Map<class_2960, class_1322> modifiers = new LinkedHashMap<>();

    public class_1324(class_6880<class_1320> attribute) {
        this.attribute = attribute;
    }

    public boolean method_6196(class_2960 id) {
        return modifiers.containsKey(id);
    }

    public void method_26835(class_1322 modifier) {
        if (modifiers.putIfAbsent(modifier.comp_2447(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }

    public boolean method_6200(class_2960 id) {
        return modifiers.remove(id) != null;
    }
}
