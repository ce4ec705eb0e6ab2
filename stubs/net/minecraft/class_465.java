// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_465 stands in for HandledScreen: a screen showing a screen handler's slots.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
    protected final T field_2797;

    protected class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
    }

    public T method_17577() {
        return field_2797;
    }

    /**
     * Empty here, while Minecraft draws the slot's item.
     */
    protected void drawSlot(class_332 context, class_1735 slot) {
    }
}
