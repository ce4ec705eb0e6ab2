// Stand-in for Minecraft's CraftingScreenHandler (the host game, which can't be had here): the result slot
// and the 3x3 grid.
package net.minecraft;

public class class_1714 extends class_1703 {
    private class_8566 input;
    public class_1714(int syncId) {
        super(null, syncId);
        // Lacks Minecraft's thirty-six player inventory slots.
        for (int i = 0; i < 10; i++) method_7621(new class_1735(null, i, 0, 0));
    }

    /** The index of the result slot. */
    public int method_7655() { return 0; }
}
