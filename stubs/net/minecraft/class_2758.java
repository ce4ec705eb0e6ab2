// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2758 stands in for IntProperty: an integer block state property with a range.
package net.minecraft;

public final class class_2758 extends class_2769<Integer> {
    private final java.util.List<Integer> values = new java.util.ArrayList<>();

    /**
     * There is no range check here; Minecraft rejects a negative min, or a max not above min.
     */
    private class_2758(String name, int min, int max) {
        super(name);
        for (int i = min; i <= max; i++) values.add(i);
    }

    public java.util.Collection<Integer> method_11898() {
        return java.util.Collections.unmodifiableList(values);
    }

    public static class_2758 method_11867(String name, int min, int max) {
        return new class_2758(name, min, max);
    }
}
