// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_9331 stands in for ComponentType: the kind of a data component of an item stack,
// registered in the data component type registry.
package net.minecraft;

public final class class_9331<T> {
    @Override
    public String toString() {
        class_2960 id = class_7923.field_49658.method_10221(this);
        return id == null ? "unregistered component" : id.toString();
    }
}
