// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_8566 stands in for RecipeInputInventory: a crafting grid's stacks.
package net.minecraft;

import java.util.List;

public interface class_8566 {
    List<class_1799> method_51305();

    class_9694 method_59961();
}
