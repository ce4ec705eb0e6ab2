// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2769 stands in for Property: a named block state property.
package net.minecraft;

/**
 * Properties are compared by identity here, whereas Minecraft's are equal by name and type.
 */
public abstract class class_2769<T extends Comparable<T>> {
    private final String name;

    protected class_2769(String name) {
        this.name = name;
    }

    public String method_11899() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
