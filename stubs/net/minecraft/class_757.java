// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_757 stands in for GameRenderer: holds the camera; no shader programs exist here.
package net.minecraft;

public class class_757 {
    private final class_4184 camera = new class_4184();

    public class_4184 method_19418() {
        return camera;
    }

    /**
     * Always null here; the game returns a loaded shader program.
     */
    public static Object method_34540() {
        return null;
    }

    public static Object method_34542() {
        return null;
    }
}
