// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_3544 stands in for StringHelper: strips section-sign formatting codes.
package net.minecraft;

public final class class_3544 {
    private class_3544() {
    }

    public static String method_15440(String text) {
        return class_124.method_539(text);
    }
}
