// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1111 stands in for Sound: one sound file of a sound event, by its location.
package net.minecraft;

public class class_1111 {
    private final class_2960 location;

    public class_1111(class_2960 location) {
        this.location = location;
    }

    public class_2960 method_4766() {
        return location;
    }
}
