// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2246 stands in for Blocks: air and the block kinds the mod names, registered in the block
// registry under their ids (an id written block_<n> stands for a kind the mod only names by its
// field), and the sixteen standing banners (<color>_banner) the stand-in game's :block places.
package net.minecraft;

public final class class_2246 {
    /**
     * Every block here takes default settings, unlike Minecraft, where each block sets its own
     * hardness, sounds and more.
     */
    private static final class_2248 AIR = register("air", new class_2248(class_4970.class_2251.method_9637()));
    public static final class_2248 field_10147 = register("block_10147", new class_2248(class_4970.class_2251.method_9637()));
    public static final class_2248 field_10154 = register("block_10154", new class_2248(class_4970.class_2251.method_9637()));
    public static final class_2248 field_10388 = register("block_10388", new class_2248(class_4970.class_2251.method_9637()));
    public static final class_2248 field_10436 = register("block_10436", new class_2248(class_4970.class_2251.method_9637()));
    public static final class_2248 field_10443 = register("ender_chest", new class_2336(class_4970.class_2251.method_9637()));
    public static final class_2248 field_10481 = register("block_10481", new class_2248(class_4970.class_2251.method_9637()));
    public static final class_2248 field_10494 = register("block_10494", new class_2248(class_4970.class_2251.method_9637()));
    public static final class_2248 field_10499 = register("barrier", new class_2248(class_4970.class_2251.method_9637()));
    public static final class_2248 field_16330 = register("lectern", new class_3715(class_4970.class_2251.method_9637()));
    public static final class_2248 field_23860 = register("block_23860", new class_2248(class_4970.class_2251.method_9637()));
    public static final class_2248 field_40276 = register("chiseled_bookshelf", new class_2248(class_4970.class_2251.method_9637()));
    public static final class_2248 field_46282 = register("block_46282", new class_2248(class_4970.class_2251.method_9637()));
    public static final class_2248 field_46283 = register("block_46283", new class_2248(class_4970.class_2251.method_9637()));
    private static final class_2248 OAK_SIGN = register("oak_sign", new class_2478(class_4970.class_2251.method_9637()) {});

    static {
        // Only standing banners are registered, while Minecraft also registers a wall banner of
        // each colour.
        for (String color : "white orange magenta light_blue yellow lime pink gray light_gray cyan purple blue brown green red black".split(" ")) {
            register(color + "_banner", new class_2215(class_4970.class_2251.method_9637()));
        }
    }

    private class_2246() {
    }

    private static class_2248 register(String path, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, class_2960.method_60656(path), block);
    }
}
