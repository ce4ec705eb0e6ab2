// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2248 stands in for Block: a block kind with its default state; its item form is the item
// registered under the same id. Blocks here are full cubes.
package net.minecraft;

public class class_2248 extends class_4970 implements class_1935 {
    private final class_2680 defaultState = new class_2680(this);

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
    }

    public final class_2680 method_9564() {
        return defaultState;
    }

    @Override
    public class_1792 method_8389() {
        return class_7923.field_41178.method_10223(class_7923.field_41175.method_10221(this));
    }

    /**
     * A full cube for any non-air state, while Minecraft's blocks have shapes of their own.
     */
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return state.method_26215() ? class_259.method_1073() : class_259.method_1077();
    }

    @Override
    public String toString() {
        return "Block{" + class_7923.field_41175.method_10221(this) + "}";
    }
}
