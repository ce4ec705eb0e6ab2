// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2680 stands in for BlockState: a block with values for its properties.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values = new LinkedHashMap<>();

    class_2680(class_2248 block) {
        this.block = block;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_27852(class_2248 block) {
        return this.block == block;
    }

    /** Block tags are not loaded here, so no state is in a tag. */
    public boolean method_26164(class_6862<class_2248> tag) {
        return false;
    }

    public boolean method_26215() {
        return "minecraft:air".equals(String.valueOf(class_7923.field_41175.method_10221(block)));
    }

    /** Only air can be replaced by a placed block here. */
    public boolean method_45474() {
        return method_26215();
    }

    public boolean method_28498(class_2769<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        @SuppressWarnings("unchecked")
        T t = (T) value;
        return t;
    }

    public Collection<class_2769<?>> method_28501() {
        return values.keySet();
    }

    public class_265 method_26220(class_1922 world, class_2338 pos) {
        return block.method_9549(this, world, pos, null);
    }

    /**
     * Every non-air state is true here for any side, whereas Minecraft checks the face of the
     * block's shape.
     */
    public boolean method_26206(class_1922 world, class_2338 pos, class_2350 side) {
        return !method_26215();
    }

    public boolean method_26216(class_1922 world, class_2338 pos) {
        return !method_26215();
    }

    /**
     * One fixed fluid state for every block here, whereas Minecraft's depends on the state, as
     * with waterlogged blocks.
     */
    public class_3610 method_26227() {
        return class_3610.field_15906;
    }

    public class_2464 method_26217() {
        return method_26215() ? class_2464.field_11455 : class_2464.field_11458;
    }

    @Override
    public String toString() {
        return "Block{" + class_7923.field_41175.method_10221(block) + "}" + (values.isEmpty() ? "" : values.toString());
    }
}
