// Stand-in for Minecraft's AbstractTexture (the host game, which can't be had here): a texture the texture
// manager holds. Nothing is uploaded or drawn here.
package net.minecraft;

public class class_1044 {
}
