// Stand-in for Minecraft's ClientPlayerInteractionManager (the host game, which can't be had here): how the
// local player's clicks on slots and blocks reach the server. The mod only hooks it.
package net.minecraft;

public class class_636 {
}
