// Stand-in for Minecraft's FishingBobberEntity (the host game, which can't be had here): a fishing line's float
// and the player who cast it.
package net.minecraft;

public class class_1536 extends class_1297 {
    private final class_1657 owner;

    public class_1536(class_1657 owner, class_1937 world) {
        super(class_1299.FISHING_BOBBER, world);
        this.owner = owner;
    }

    public class_1657 method_24921() { return owner; }
}
