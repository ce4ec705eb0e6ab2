// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_289 stands in for the tessellator: the shared source of buffer builders.
package net.minecraft;

public class class_289 {
    private static final class_289 INSTANCE = new class_289();

    public static class_289 method_1348() {
        return INSTANCE;
    }

    public class_287 method_60827(class_293.class_5596 mode, class_293 format) {
        return new class_287();
    }
}
