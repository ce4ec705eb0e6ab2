// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_309 stands in for Keyboard: holds the clipboard.
package net.minecraft;

public class class_309 {
    /**
     * Kept in memory here, whereas Minecraft uses the system clipboard through the window.
     */
    private String clipboard = "";

    public String method_1460() {
        return clipboard;
    }

    public void method_1455(String text) {
        this.clipboard = text == null ? "" : text;
    }

    /** A key event from the window (the stand-in game presses key bindings directly). */
    public void onKey(long window, int key, int scancode, int action, int modifiers) {
    }
}
