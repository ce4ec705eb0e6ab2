// Stand-in for Minecraft's PlayerAbilities (the host game, which can't be had here): whether a player may fly and flies.
package net.minecraft;

public class class_1656 {
    public boolean field_7478;
    public boolean field_7479;
}
