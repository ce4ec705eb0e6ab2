// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_3956 stands in for RecipeType: the kind of a recipe.
package net.minecraft;

public final class class_3956<T> {
    public static final class_3956<?> field_17545 = new class_3956<>("crafting");

    private final String name;

    private class_3956(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
