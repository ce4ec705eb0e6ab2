// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_124 stands in for Formatting: the chat colours and styles the mod names, and stripping of
// section-sign codes.
package net.minecraft;

import java.util.regex.Pattern;

/**
 * Only eight of the game's formatting codes are defined here.
 */
public enum class_124 {
    field_1054('e', 0xFFFF55),
    field_1060('a', 0x55FF55),
    field_1061('c', 0xFF5555),
    field_1065('6', 0xFFAA00),
    field_1067('l', -1),
    field_1075('b', 0x55FFFF),
    field_1076('d', 0xFF55FF),
    field_1080('7', 0xAAAAAA);

    private static final Pattern CODES = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");
    private final char code;
    private final int color;

    class_124(char code, int color) {
        this.code = code;
        this.color = color;
    }

    /** The colour as 0xRRGGBB, or -1 for a style code. */
    public int standinColor() {
        return color;
    }

    public static String method_539(String text) {
        return text == null ? null : CODES.matcher(text).replaceAll("");
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
