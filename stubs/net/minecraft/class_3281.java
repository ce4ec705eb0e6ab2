// Stand-in for Minecraft's ResourcePackCompatibility (the host game, which can't be had here): whether a pack's
// format suits the game.
package net.minecraft;

public enum class_3281 {
    field_14223, field_14224, field_14220;

    /** Only a pack of the game's own format is compatible. */
    public boolean method_14437() {
        return this == field_14220;
    }
}
