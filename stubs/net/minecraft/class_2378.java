// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2378 stands in for Registry: values kept by identifier, in registration order. A registry
// made with a default value answers it for an unknown id, as the item and block registries do.
package net.minecraft;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class class_2378<T> implements Iterable<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final String defaultId;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> idOf = new java.util.IdentityHashMap<>();

    public class_2378(class_5321<? extends class_2378<T>> key, String defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        // Only ids are checked, while Minecraft also rejects a value registered twice and any
        // registration once the registry is frozen.
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + registry.key);
        registry.byId.put(id, value);
        registry.idOf.put(value, id);
        return value;
    }

    /** The registry entry of a registered value, with its key (used by the sound event constants). */
    public class_6880.class_6883<T> standinEntry(T value) {
        return new class_6880.class_6883<>(class_5321.method_29179(key, method_10221(value)), value);
    }

    public class_2960 method_10221(T value) {
        class_2960 id = idOf.get(value);
        return id == null && defaultId != null ? class_2960.method_60654(defaultId) : id;
    }

    public T method_10223(class_2960 id) {
        T value = id == null ? null : byId.get(id);
        return value == null && defaultId != null ? byId.get(class_2960.method_60654(defaultId)) : value;
    }

    public Optional<T> method_17966(class_2960 id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    public boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }

    public Set<class_2960> method_10235() {
        return java.util.Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Iterator<T> iterator() {
        return java.util.Collections.unmodifiableCollection(byId.values()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key + "]";
    }
}
