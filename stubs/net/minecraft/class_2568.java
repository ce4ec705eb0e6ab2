// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2568 stands in for HoverEvent: an action and its value (a text), kept on a text style.
package net.minecraft;

public class class_2568 {
    private final class_5247<?> action;
    private final Object value;

    /**
     * Action and value are stored but cannot be read back here, unlike Minecraft's HoverEvent.
     */
    public <T> class_2568(class_5247<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    /** Stands in for HoverEvent.Action. */
    public static final class class_5247<T> {
        public static final class_5247<class_2561> field_24342 = new class_5247<>();
    }
}
