// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_9694 stands in for CraftingRecipeInput: the stacks of a crafting grid, as a recipe reads them.
package net.minecraft;

import java.util.List;

public record class_9694(int width, int height, List<class_1799> stacks) {
}
