// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_9336 stands in for Component: one data component of an item stack, its type and value.
package net.minecraft;

public record class_9336<T>(class_9331<T> comp_2443, T comp_2444) {
    @Override
    public String toString() {
        return comp_2443 + "=>" + comp_2444;
    }
}
