// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_811 stands in for the ways an item model is shown: held in third or first person (left,
// right), on the head, in a GUI, on the ground, in a frame.
package net.minecraft;

public enum class_811 {
    field_4323, field_4320, field_4321, field_4322, field_4316, field_4317, field_4318, field_4319
}
