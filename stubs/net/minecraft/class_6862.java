// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_6862 stands in for TagKey: a named tag of a registry.
package net.minecraft;

public record class_6862<T>(class_5321<? extends class_2378<T>> comp_326, class_2960 comp_327) {
    public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        return new class_6862<>(registry, id);
    }
}
