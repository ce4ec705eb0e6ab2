// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2754 stands in for EnumProperty: a block state property taking enum values.
package net.minecraft;

public final class class_2754<T extends Enum<T>> extends class_2769<T> {
    /**
     * The enum type is ignored here, whereas Minecraft's property keeps its allowed values.
     */
    private class_2754(String name, Class<T> type) {
        super(name);
    }

    public static <T extends Enum<T>> class_2754<T> method_11850(String name, Class<T> type) {
        return new class_2754<>(name, type);
    }
}
