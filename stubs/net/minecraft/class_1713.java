// Stand-in for Minecraft's SlotActionType (the host game, which can't be had here): how a slot is clicked.
package net.minecraft;

public enum class_1713 {
    field_7790, field_7794, field_7795
}
