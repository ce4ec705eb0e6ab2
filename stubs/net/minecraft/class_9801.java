// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_9801 stands in for a built buffer: what a buffer builder built, drawn by nobody here.
package net.minecraft;

public class class_9801 implements AutoCloseable {
    /**
     * Frees nothing; the game's built buffer releases its buffers.
     */
    @Override
    public void close() {
    }
}
