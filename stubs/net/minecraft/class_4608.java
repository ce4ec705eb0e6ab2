// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_4608 stands in for the overlay texture (the hurt/flash tint); only its default is named.
package net.minecraft;

public class class_4608 {
    /**
     * Fixed at 0 here, while Minecraft's default packs u 0 and v 10.
     */
    public static final int field_21444 = 0;
}
