// Stand-in for Minecraft's ScreenHandlerSlotUpdateS2CPacket (the host game, which can't be had here): the server
// setting one slot of a container screen.
package net.minecraft;

public class class_2653 implements class_2596<Object> {
    private final int syncId;
    private final int slot;
    private final class_1799 stack;

    /**
     * There is no revision argument here, unlike Minecraft's packet, which also takes the
     * revision.
     */
    public class_2653(int syncId, int slot, class_1799 stack) {
        this.syncId = syncId;
        this.slot = slot;
        this.stack = stack;
    }

    public int method_11452() { return syncId; }
    public int method_11450() { return slot; }
    public class_1799 method_11449() { return stack; }
}
