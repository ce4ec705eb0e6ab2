// Stand-in for Minecraft's InventoryS2CPacket (the host game, which can't be had here): the server's full
// contents of a container screen.
package net.minecraft;

import java.util.List;

public class class_2649 implements class_2596<Object> {
    private final int syncId;
    private final List<class_1799> contents;
    private final class_1799 cursorStack;

    /**
     * Takes no revision, unlike Minecraft's packet; List.copyOf also rejects null stacks.
     */
    public class_2649(int syncId, List<class_1799> contents, class_1799 cursorStack) {
        this.syncId = syncId;
        this.contents = List.copyOf(contents);
        this.cursorStack = cursorStack;
    }

    public int method_11440() { return syncId; }
    public List<class_1799> method_11441() { return contents; }
    public class_1799 method_37437() { return cursorStack; }
}
