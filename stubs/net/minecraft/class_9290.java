// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_9290 stands in for LoreComponent: the lore lines of an item stack.
package net.minecraft;

import java.util.List;

public record class_9290(List<class_2561> comp_2400) {
}
