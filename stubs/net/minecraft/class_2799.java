// Stand-in for Minecraft's ClientStatusC2SPacket (the host game, which can't be had here): the client asking the
// server to respawn the player.
package net.minecraft;

public record class_2799(class_2799.class_2800 mode) implements class_2596<Object> {
    public enum class_2800 {
        field_12774
    }
}
