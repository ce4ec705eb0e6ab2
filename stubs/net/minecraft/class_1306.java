// Stand-in for Minecraft's Arm (the host game, which can't be had here): left or right.
package net.minecraft;

public enum class_1306 {
    field_6182, field_6183
}
