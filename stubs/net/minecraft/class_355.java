// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_355 stands in for PlayerListHud: the tab list, with its header and footer texts.
package net.minecraft;

public class class_355 {
    /**
     * Nothing sets these here, so both stay null; Minecraft's PlayerListHud sets them from the
     * server.
     */
    private class_2561 header;
    private class_2561 footer;
}
