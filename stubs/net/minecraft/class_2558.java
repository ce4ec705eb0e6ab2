// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2558 stands in for ClickEvent: an action and its value, kept on a text style.
package net.minecraft;

public class class_2558 {
    private final class_2559 action;
    private final String value;

    /**
     * Action and value are stored but have no getters here, unlike Minecraft's ClickEvent.
     */
    public class_2558(class_2559 action, String value) {
        this.action = action;
        this.value = value;
    }

    /** Stands in for ClickEvent.Action. */
    public enum class_2559 {
        field_11750, field_11745
    }
}
