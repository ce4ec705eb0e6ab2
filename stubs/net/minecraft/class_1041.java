// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1041 stands in for Window: the game window, 854x480 pixels at a GUI scale of 2 (427x240), whose handle is
// the stand-in game's GLFW window when a display is there.
package net.minecraft;

public class class_1041 {
    /**
     * Fixed here; in the game the size follows the window as it is resized, and the scale follows
     * the GUI scale option.
     */
    private final int width = 854;
    private final int height = 480;
    private final double scaleFactor = 2.0;

    /**
     * The GLFW window the stand-in game opened (standin.StandInWindow). Without a display none is opened and GLFW
     * is not initialised, so the handle only has to be non-null: GLFW answers an input query on it with its
     * not-initialised error and "released".
     */
    public long method_4490() {
        long handle = standin.StandInWindow.handle();
        return handle != 0L ? handle : 1L;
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
