// Stand-in for Minecraft's ActionResult (the host game, which can't be had here): how an interaction ended.
package net.minecraft;

public enum class_1269 {
    field_5812, field_21466, field_5811, field_5814
}
