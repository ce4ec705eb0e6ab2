// Stand-in for Minecraft's Packet (the host game, which can't be had here): a message between client and server.
package net.minecraft;

public interface class_2596<T> {
}
