// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1074 stands in for I18n: translates keys with the loaded language; no language files are
// loaded here, so no key has a translation and a key translates to itself.
package net.minecraft;

public class class_1074 {
    public static String method_4662(String key, Object... args) {
        return key;
    }

    public static boolean method_4663(String key) {
        return false;
    }
}
