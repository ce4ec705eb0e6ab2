// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_9323 stands in for ComponentMap: the data components of an item stack, by type.
package net.minecraft;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_9323 implements Iterable<class_9336<?>> {
    final Map<class_9331<?>, Object> values = new LinkedHashMap<>();

    public boolean method_57832(class_9331<?> type) {
        return values.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57829(class_9331<? extends T> type) {
        return (T) values.get(type);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Iterator<class_9336<?>> iterator() {
        java.util.List<class_9336<?>> list = new java.util.ArrayList<>();
        for (Map.Entry<class_9331<?>, Object> e : values.entrySet()) list.add(new class_9336(e.getKey(), e.getValue()));
        return list.iterator();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (class_9336<?> c : this) out.append(out.length() > 1 ? ", " : "").append(c);
        return out.append('}').toString();
    }
}
