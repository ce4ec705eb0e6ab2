// Stand-in for Minecraft's EntityType (the host game, which can't be had here): a kind of entity that
// creates its entities in a world.
package net.minecraft;

import java.util.function.BiFunction;

public class class_1299<T extends class_1297> {
    private final BiFunction<class_1299<T>, class_1937, T> factory;

    public class_1299(BiFunction<class_1299<T>, class_1937, T> factory) {
        this.factory = factory;
    }

    /** A new entity of this type in the world. */
    public T method_5883(class_1937 world) {
        return factory.apply(this, world);
    }
}
