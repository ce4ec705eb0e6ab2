// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_5224 stands in for CharacterVisitor: visits the characters of an ordered text.
package net.minecraft;

@FunctionalInterface
public interface class_5224 {
    boolean accept(int index, class_2583 style, int codePoint);
}
