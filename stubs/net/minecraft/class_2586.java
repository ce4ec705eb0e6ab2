// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2586 stands in for BlockEntity: the data of a block at a position in a world.
package net.minecraft;

public abstract class class_2586 {
    private final class_2591<?> type;
    private final class_2338 pos;
    private final class_2680 state;
    private class_1937 world;

    protected class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.type = type;
        this.pos = pos;
        this.state = state;
    }

    public class_2591<?> method_11017() {
        return type;
    }

    public class_2338 method_11016() {
        return pos;
    }

    /**
     * Fixed at construction here; Minecraft's BlockEntity lets the cached state be replaced.
     */
    public class_2680 method_11010() {
        return state;
    }

    public class_1937 method_10997() {
        return world;
    }

    public void method_31662(class_1937 world) {
        this.world = world;
    }
}
