// Stand-in for Minecraft's ItemEntity (the host game, which can't be had here): an item stack lying in the world.
package net.minecraft;

public class class_1542 extends class_1297 {
    private class_1799 stack;

    /**
     * Places the item at rest; Minecraft adds a small random velocity.
     */
    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        super(class_1299.ITEM, world);
        method_5814(x, y, z);
        this.stack = stack;
    }

    public class_1799 method_6983() { return stack; }

    @Override
    public float method_17681() { return 0.25F; }
    @Override
    public float method_17682() { return 0.25F; }
}
