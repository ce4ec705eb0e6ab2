// Stand-in for Minecraft's TameableEntity (the host game, which can't be had here): an animal that may have an owner.
package net.minecraft;

import java.util.UUID;

public class class_1321 extends class_1309 {
    private UUID owner;

    public class_1321(class_1299<? extends class_1321> type, class_1937 world) {
        super(type, world);
    }

    /**
     * Always null here, unlike a tamed Minecraft animal.
     */
    public UUID method_6139() { return owner; }
}
