// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_318 stands in for ScreenshotRecorder: reads the framebuffer into an image; nothing is
// rendered here, so the image has the framebuffer's size and no content.
package net.minecraft;

public class class_318 {
    public static class_1011 method_1663(class_276 framebuffer) {
        return new class_1011(framebuffer.field_1482, framebuffer.field_1481, true);
    }
}
