// Stand-in for Minecraft's EntityRendererFactory (the host game, which can't be had here): only its
// Context, what entity renderers are made with.
package net.minecraft;

public interface class_5617 {
    class class_5618 {
    }
}
