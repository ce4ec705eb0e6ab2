// Stand-in for Minecraft's EntityPose (the host game, which can't be had here): the poses an entity takes
// (standing, gliding, sleeping, sitting among them).
package net.minecraft;

public enum class_4050 {
    field_18076, field_18077, field_18078, field_40118
}
