// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_9334 stands in for DataComponentTypes: the item stack components the mod reads and sets.
package net.minecraft;

public final class class_9334 {
    public static final class_9331<class_9279> field_49628 = register("custom_data");
    public static final class_9331<class_2561> field_49631 = register("custom_name");
    public static final class_9331<class_2561> field_50239 = register("item_name");
    public static final class_9331<class_9290> field_49632 = register("lore");
    public static final class_9331<class_9304> field_49633 = register("enchantments");
    public static final class_9331<class_9280> field_49637 = register("custom_model_data");
    public static final class_9331<class_6880<class_7444>> field_49612 = register("instrument");

    private class_9334() {
    }

    private static <T> class_9331<T> register(String path) {
        // Types are made without the codecs the game builds its types with.
        return class_2378.method_10230(class_7923.field_49658, class_2960.method_60656(path), new class_9331<>());
    }
}
