// Stand-in for Minecraft's SignedMessage (the host game, which can't be had here): a chat message with its signature.
package net.minecraft;

public record class_7471(class_7469 comp_1084) {
}
