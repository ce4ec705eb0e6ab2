// Stand-in for Minecraft's ScreenHandler (the host game, which can't be had here): the slots of an open
// container, its sync id and the stack held by the cursor.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1703 {
    public final List<class_1735> field_7761 = new ArrayList<>();
    public final int field_7763;
    private class_1799 cursorStack = class_1799.field_8037;

    public class_1703(Object type, int syncId) {
        this.field_7763 = syncId;
    }

    protected class_1735 method_7621(class_1735 slot) {
        field_7761.add(slot);
        return slot;
    }

    public class_1735 method_7611(int index) { return field_7761.get(index); }
    /**
     * Always empty; nothing sets it, unlike Minecraft's cursor stack.
     */
    public class_1799 method_34255() { return cursorStack; }
}
