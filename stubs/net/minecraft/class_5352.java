// Stand-in for Minecraft's ResourcePackSource (the host game, which can't be had here): where a resource pack
// comes from.
package net.minecraft;

public final class class_5352 {
    /** A pack the server sent. */
    public static final class_5352 field_25350 = new class_5352();
}
