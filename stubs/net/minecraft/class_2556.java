// Stand-in for Minecraft's MessageType (the host game, which can't be had here): how a chat message is shown.
package net.minecraft;

/**
 * Parameters is empty here; Minecraft's holds the message type and the sender and target names.
 */
public class class_2556 {
    /** The type and names a received message is shown with. */
    public static class class_7602 {
    }
}
