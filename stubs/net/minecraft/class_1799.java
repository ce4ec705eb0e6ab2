// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1799 stands in for ItemStack: an item, a count and data components; it is empty when the
// item is air or the count is 0. It converts to and from NBT ({id, count, components}).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1935) null, 0);

    private final class_1792 item;
    private int count;
    private final class_9323 components = new class_9323();

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    public boolean method_7960() {
        return item == null || item == class_1802.field_8162 || count <= 0;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public void method_7939(int count) {
        if (this != field_8037) this.count = count;
    }

    public boolean method_31574(class_1792 item) {
        return method_7909() == item;
    }

    /** Tags of items are not loaded here, so no stack is in a tag. */
    public boolean method_31573(class_6862<class_1792> tag) {
        return false;
    }

    public class_9323 method_57353() {
        return components;
    }

    public <T> T method_57824(class_9331<? extends T> type) {
        // Only components set on this stack are found; Minecraft also falls back to the item's
        // default components.
        return components.method_57829(type);
    }

    public boolean method_57826(class_9331<?> type) {
        return components.method_57832(type);
    }

    public <T> T method_57379(class_9331<? super T> type, T value) {
        @SuppressWarnings("unchecked")
        T old = (T) components.values.get(type);
        if (this == field_8037) return old;
        if (value == null) components.values.remove(type);
        else components.values.put(type, value);
        return old;
    }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.components.values.putAll(components.values);
        return copy;
    }

    /** The custom name if set, else the item name component, else the item's translated name. */
    public class_2561 method_7964() {
        class_2561 custom = method_57824(class_9334.field_49631);
        if (custom != null) return custom;
        class_2561 name = method_57824(class_9334.field_50239);
        return name != null ? name : method_7909().method_7848();
    }

    /** The name, then the lore lines. */
    public List<class_2561> method_7950(class_1792.class_9635 context, class_1657 player, class_1836 type) {
        // Only the name and lore appear; Minecraft's tooltip also lists enchantments, attribute
        // modifiers and other component lines.
        List<class_2561> lines = new ArrayList<>();
        lines.add(method_7964());
        class_9290 lore = method_57824(class_9334.field_49632);
        if (lore != null) lines.addAll(lore.comp_2400());
        return lines;
    }

    /** Writes {id, count, components: {custom_data, custom_model_data}}. */
    public class_2520 method_57358(class_5455 registries) {
        if (method_7960()) throw new IllegalStateException("Cannot encode empty ItemStack");
        class_2487 nbt = new class_2487();
        nbt.method_10582("id", class_7923.field_41178.method_10221(item).toString());
        nbt.method_10569("count", count);
        // Only custom data and custom model data are written; Minecraft encodes every component
        // that differs from the item's defaults.
        class_2487 comps = new class_2487();
        class_9279 data = method_57824(class_9334.field_49628);
        if (data != null) comps.method_10566("minecraft:custom_data", data.method_57461());
        class_9280 model = method_57824(class_9334.field_49637);
        if (model != null) comps.method_10569("minecraft:custom_model_data", model.comp_2382());
        if (!comps.method_33133()) nbt.method_10566("components", comps);
        return nbt;
    }

    /** Reads what method_57358 writes; an unknown id or bad data gives the empty stack. */
    public static class_1799 method_57359(class_5455 registries, class_2487 nbt) {
        class_2960 id = class_2960.method_12829(nbt.method_10558("id"));
        if (id == null || !class_7923.field_41178.method_10250(id)) return field_8037;
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(id), nbt.method_10545("count") ? nbt.method_10550("count") : 1);
        // Any other component in the compound is dropped here, unlike Minecraft, which reads them
        // all.
        class_2487 comps = nbt.method_10562("components");
        if (comps.method_10573("minecraft:custom_data", 10))
            stack.method_57379(class_9334.field_49628, class_9279.method_57456(comps.method_10562("minecraft:custom_data")));
        if (comps.method_10573("minecraft:custom_model_data", 3))
            stack.method_57379(class_9334.field_49637, new class_9280(comps.method_10550("minecraft:custom_model_data")));
        return stack;
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}
