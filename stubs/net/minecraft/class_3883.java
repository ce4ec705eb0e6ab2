// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_3883 stands in for a feature renderer context: the renderer whose model features draw on.
package net.minecraft;

public interface class_3883<T, M> {
    M method_4038();
}
