// Stand-in for Minecraft's MessageHandler (the host game, which can't be had here): what takes the chat
// messages the client receives. The mod only hooks it.
package net.minecraft;

public class class_7594 {
}
