// Stand-in for Minecraft's Hand (the host game, which can't be had here): the main and the off hand.
package net.minecraft;

public enum class_1268 {
    field_5808, field_5810
}
