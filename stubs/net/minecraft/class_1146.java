// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1146 stands in for WeightedSoundSet: the sounds of one sound event, one picked at random.
package net.minecraft;

import java.util.List;

public class class_1146 {
    private final List<class_1111> sounds;

    public class_1146(List<class_1111> sounds) {
        this.sounds = List.copyOf(sounds);
    }

    public class_1111 method_4887(class_5819 random) {
        // An unweighted pick, and null when empty, unlike the game's weighted set.
        return sounds.isEmpty() ? null : sounds.get(random.method_43048(sounds.size()));
    }
}
