// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_5819 stands in for Random: the game's random source.
package net.minecraft;

public interface class_5819 {
    static class_5819 method_43047() {
        java.util.Random random = new java.util.Random();
        return random::nextInt;
    }

    int method_43048(int bound);
}
