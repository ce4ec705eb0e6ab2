// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1275 stands in for Nameable: something that may carry a custom name.
package net.minecraft;

public interface class_1275 {
    class_2561 method_5797();

    default boolean method_16914() {
        return method_5797() != null;
    }
}
