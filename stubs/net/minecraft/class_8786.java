// Stand-in for Minecraft's RecipeEntry (the host game, which can't be had here): a recipe and its id.
package net.minecraft;

public record class_8786(class_2960 comp_1932) {
}
