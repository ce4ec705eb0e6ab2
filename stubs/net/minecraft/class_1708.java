// Stand-in for Minecraft's BrewingStandScreenHandler (the host game, which can't be had here): three
// bottles, the ingredient and the fuel.
package net.minecraft;

public class class_1708 extends class_1703 {
    public class_1708(int syncId) {
        super(null, syncId);
        // Lacks the player inventory slots Minecraft adds.
        for (int i = 0; i < 5; i++) method_7621(new class_1735(null, i, 0, 0));
    }
}
