// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2464 stands in for BlockRenderType: how a block is drawn.
package net.minecraft;

public enum class_2464 {
    field_11455, field_11458
}
