// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1792 stands in for Item: an item kind, named by its id in the item registry.
package net.minecraft;

public class class_1792 implements class_1935 {
    public class_1792() {
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    public class_1799 method_7854() {
        return new class_1799(this);
    }

    public class_2561 method_7848() {
        return class_2561.method_43471(method_7876());
    }

    /** The item's translation key, "item.<namespace>.<path>". */
    public String method_7876() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? "item.unregistered" : "item." + id.method_12836() + "." + id.method_12832();
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? super.toString() : id.method_12832();
    }

    /** Stands in for Item.TooltipContext: what a tooltip is built for. */
    public interface class_9635 {
        static class_9635 method_59528(class_1937 world) {
            // This context carries nothing, while Minecraft's lets tooltips read the world's
            // registries and map state.
            return new class_9635() {
            };
        }
    }
}
