// Stand-in for Minecraft's ResourceType (the host game, which can't be had here): client resources.
package net.minecraft;

public enum class_3264 {
    field_14188
}
