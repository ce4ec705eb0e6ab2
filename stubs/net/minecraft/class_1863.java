// Stand-in for Minecraft's RecipeManager (the host game, which can't be had here): the stand-in world
// holds no recipes, so nothing matches.
package net.minecraft;

import java.util.Optional;

public class class_1863 {
    public Optional<class_8786> method_8132(Object type, Object input, class_1937 world) {
        return Optional.empty();
    }
}
