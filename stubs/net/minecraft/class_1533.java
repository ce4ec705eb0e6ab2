// Stand-in for Minecraft's ItemFrameEntity (the host game, which can't be had here): a frame on a wall holding a stack.
package net.minecraft;

public class class_1533 extends class_1297 {
    private class_1799 held = class_1799.field_8037;

    public class_1533(class_1937 world) {
        super(class_1299.ITEM_FRAME, world);
    }

    /**
     * Always empty here; Minecraft returns the framed stack.
     */
    public class_1799 method_6940() { return held; }
}
