// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1294 stands in for StatusEffects: the status effects the mod gives and removes, as entries
// keyed in the mob effect registry.
package net.minecraft;

public final class class_1294 {
    private static final class_5321<class_2378<class_1291>> REGISTRY = class_5321.method_29180(class_2960.method_60656("mob_effect"));

    public static final class_6880<class_1291> field_5904 = register("speed");
    public static final class_6880<class_1291> field_5909 = register("slowness");
    public static final class_6880<class_1291> field_5916 = register("nausea");
    public static final class_6880<class_1291> field_5919 = register("blindness");
    public static final class_6880<class_1291> field_38092 = register("darkness");

    private class_1294() {
    }

    private static class_6880<class_1291> register(String path) {
        // The entries are only keyed, not added to any registry, unlike the game's registered
        // effects.
        return new class_6880.class_6883<>(class_5321.method_29179(REGISTRY, class_2960.method_60656(path)), new class_1291());
    }
}
