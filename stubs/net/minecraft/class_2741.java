// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2741 stands in for Properties: the block state properties the mod reads.
package net.minecraft;

public final class class_2741 {
    public static final class_2758 field_12532 = class_2758.method_11867("rotation", 0, 15);
    public static final class_2754<class_2350> field_12481 = class_2754.method_11850("facing", class_2350.class);

    private class_2741() {
    }
}
