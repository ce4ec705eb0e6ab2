// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_7923 stands in for Registries: the game's registries the mod reads. Items and blocks the mod
// names are registered when this class loads; others register through class_2378.method_10230.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_3414> field_41172 = new class_2378<>(class_5321.method_29180(class_2960.method_60656("sound_event")), null);
    public static final class_2378<class_2248> field_41175 = new class_2378<>(class_7924.field_41254, "minecraft:air");
    @SuppressWarnings("rawtypes")
    public static final class_2378<class_1299> field_41177 = new class_2378<>(class_5321.method_29180(class_2960.method_60656("entity_type")), null);
    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_7924.field_41197, "minecraft:air");
    public static final class_2378<class_2591<?>> field_41181 = new class_2378<>(class_5321.method_29180(class_2960.method_60656("block_entity_type")), null);
    public static final class_2378<class_9331<?>> field_49658 = new class_2378<>(class_5321.method_29180(class_2960.method_60656("data_component_type")), null);

    static {
        try {
            // Loading these classes registers their entries; this stands in for the game's
            // bootstrap, which fills every registry.
            Class.forName(class_2246.class.getName());
            Class.forName(class_1802.class.getName());
            Class.forName(class_9334.class.getName());
            Class.forName(class_1299.class.getName());
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private class_7923() {
    }
}
