// Stand-in for Minecraft's CommandTreeS2CPacket (the host game, which can't be had here): the server's command tree.
package net.minecraft;

public class class_2641 implements class_2596<Object> {
}
