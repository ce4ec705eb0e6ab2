// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1076 stands in for LanguageManager: the language chosen in the options.
package net.minecraft;

public class class_1076 {
    public String method_4669() {
        return class_310.method_1551().field_1690.field_1883;
    }
}
