// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_3419 stands in for the sound categories (master, music, records, weather, blocks, hostile,
// neutral, players, ambient, voice), each with its own volume option.
package net.minecraft;

public enum class_3419 {
    field_15250, field_15253, field_15247, field_15252, field_15245, field_15251, field_15254, field_15248, field_15256, field_15246
}
