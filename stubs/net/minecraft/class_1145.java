// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1145 stands in for SoundInstanceListener: told of every sound the sound manager plays.
package net.minecraft;

public interface class_1145 {
    void method_4884(class_1113 sound, class_1146 soundSet, float range);
}
