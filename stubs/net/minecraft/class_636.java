// Stand-in for Minecraft's ClientPlayerInteractionManager (the host game, which can't be had here): how the
// local player's clicks on slots and blocks reach the server. The mod only hooks it.
package net.minecraft;

public class class_636 {

    /**
     * Does nothing in this stub; the game's manager sends the slot click to the server.
     */
    public void clickSlot(int syncId, int slotId, int button, class_1713 actionType, class_1657 player) {
    }

    public boolean attackBlock(class_2338 pos, class_2350 direction) {
        return false;
    }

    public class_1269 interactBlock(class_746 player, class_1268 hand, class_3965 hit) {
        return class_1269.field_5811;
    }
}
