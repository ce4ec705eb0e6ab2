// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_374 stands in for ToastManager: the toasts shown at the top right, printed when added.
package net.minecraft;

public class class_374 {
    /** Clears the toasts shown: none is kept here. */
    public void method_4859() {
    }
}
