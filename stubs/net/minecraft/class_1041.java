// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1041 stands in for Window: the game window, 854x480 pixels at a GUI scale of 2 (427x240).
package net.minecraft;

public class class_1041 {
    private final int width = 854;
    private final int height = 480;
    private final double scaleFactor = 2.0;

    /**
     * No GLFW window is opened here and GLFW is not initialised, so the handle only has to be non-null:
     * GLFW answers an input query on it with its not-initialised error and "released".
     */
    public long method_4490() {
        return 1L;
    }

    public int method_4480() {
        return width;
    }

    public int method_4507() {
        return height;
    }

    public double method_4495() {
        return scaleFactor;
    }

    public int method_4486() {
        return (int) Math.ceil(width / scaleFactor);
    }

    public int method_4502() {
        return (int) Math.ceil(height / scaleFactor);
    }
}
