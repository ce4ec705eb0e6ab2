// Stand-in for Minecraft's EntityType (the host game, which can't be had here): a kind of entity, registered
// by id, that may create its entities in a world.
package net.minecraft;

import java.util.function.BiFunction;

public class class_1299<T extends class_1297> {
    /** The kinds of the entities the stand-in has, none of them created from the type alone. */
    static final class_1299<class_1657> PLAYER = register("player");
    static final class_1299<class_1542> ITEM = register("item");
    static final class_1299<class_1531> ARMOR_STAND = register("armor_stand");
    static final class_1299<class_1533> ITEM_FRAME = register("item_frame");
    static final class_1299<class_1534> PAINTING = register("painting");
    static final class_1299<class_1536> FISHING_BOBBER = register("fishing_bobber");

    private final BiFunction<class_1299<T>, class_1937, T> factory;

    public class_1299(BiFunction<class_1299<T>, class_1937, T> factory) {
        this.factory = factory;
    }

    private static <T extends class_1297> class_1299<T> register(String id) {
        return class_2378.method_10230(class_7923.field_41177, class_2960.method_60656(id), new class_1299<T>(null));
    }

    /** A new entity of this type in the world, or null when the type can't make one on its own. */
    public T method_5883(class_1937 world) {
        // Every type registered above has a null factory, so all give null here, though the game's
        // item and armor stand types do create entities.
        return factory == null ? null : factory.apply(this, world);
    }

    /** The key of the type's name: entity.<namespace>.<path>. */
    String translationKey() {
        class_2960 id = class_7923.field_41177.method_10221(this);
        return id == null ? "entity.unknown" : "entity." + id.method_12836() + "." + id.method_12832();
    }

    @Override
    public String toString() {
        return String.valueOf(class_7923.field_41177.method_10221(this));
    }
}
