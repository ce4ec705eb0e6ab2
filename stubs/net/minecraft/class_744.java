// Stand-in for Minecraft's Input (the host game, which can't be had here): the local player's movement input.
package net.minecraft;

public class class_744 {
    /** Sideways and forward movement, jumping, sneaking. */
    public float field_3907;
    public float field_3905;
    public boolean field_3904;
    public boolean field_3903;
}
