// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_5481 stands in for OrderedText: a text visited character by character.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    boolean accept(class_5224 visitor);

    default boolean method_30065(class_5224 visitor) {
        return accept(visitor);
    }
}
