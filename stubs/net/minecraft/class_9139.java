// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_9139 stands in for PacketCodec: writes a value into a buffer and reads it back.
package net.minecraft;

public interface class_9139<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
