// Stand-in for Minecraft's Slot (the host game, which can't be had here): one slot of a container screen,
// showing a stack of its inventory at a position.
package net.minecraft;

public class class_1735 {
    /** The inventory the slot shows, its index there and its position. */
    public final Object field_7871;
    private final int index;
    public final int field_7873;
    public final int field_7872;

    public class_1735(Object inventory, int index, int x, int y) {
        this.field_7871 = inventory;
        this.index = index;
        this.field_7873 = x;
        this.field_7872 = y;
    }

    public class_1799 method_7677() {
        // Only a player inventory is read; Minecraft reads the stack from any inventory.
        return field_7871 instanceof class_1661 inventory ? inventory.method_5438(index) : class_1799.field_8037;
    }
}
