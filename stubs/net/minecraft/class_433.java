// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_433 stands in for GameMenuScreen: the pause menu.
package net.minecraft;

public class class_433 extends class_437 {
    /**
     * Ignores showMenu, while Minecraft titles the screen menu.paused when it is false.
     */
    public class_433(boolean showMenu) {
        super(class_2561.method_43471("menu.game"));
    }
}
