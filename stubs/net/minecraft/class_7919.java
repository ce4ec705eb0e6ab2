// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_7919 stands in for Tooltip: the text shown when hovering a widget.
package net.minecraft;

public final class class_7919 {
    private final class_2561 message;

    private class_7919(class_2561 message) {
        this.message = message;
    }

    public static class_7919 method_47407(class_2561 message) {
        return new class_7919(message);
    }

    /** The tooltip's text. */
    public class_2561 standinMessage() {
        return message;
    }
}
