// Stand-in for Minecraft's Slot (the host game, which can't be had here): one slot of a container screen,
// showing a stack of its inventory at a position.
package net.minecraft;

public class class_1735 {
    /** The inventory the slot shows, its index there, its id in the handler and its position. */
    public final Object field_7871;
    private final int index;
    public int field_7874;
    public final int field_7873;
    public final int field_7872;
    private class_1799 stack = class_1799.field_8037;

    public class_1735(Object inventory, int index, int x, int y) {
        this.field_7871 = inventory;
        this.index = index;
        this.field_7873 = x;
        this.field_7872 = y;
    }

    public class_1799 method_7677() {
        return field_7871 instanceof class_1661 inventory ? inventory.method_5438(index) : stack;
    }

    public void method_7673(class_1799 stack) {
        if (field_7871 instanceof class_1661 inventory) inventory.method_5447(index, stack);
        else this.stack = stack;
    }

    public boolean method_7681() { return !method_7677().method_7960(); }
}
