// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_7172 stands in for SimpleOption: one option value of the game options.
package net.minecraft;

public class class_7172<T> {
    private T value;

    public class_7172(T value) {
        this.value = value;
    }

    public T method_41753() {
        return value;
    }

    /**
     * Stores the value as given; the game's option validates it first.
     */
    public void method_41748(T value) {
        this.value = value;
    }
}
