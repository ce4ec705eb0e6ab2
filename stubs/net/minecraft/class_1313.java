// Stand-in for Minecraft's MovementType (the host game, which can't be had here): what moves an entity.
package net.minecraft;

public enum class_1313 {
    field_6308
}
