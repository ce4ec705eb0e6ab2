// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_286 stands in for the buffer renderer: drawing a built buffer does nothing here.
package net.minecraft;

public class class_286 {
    public static void method_43433(class_9801 buffer) {
    }
}
