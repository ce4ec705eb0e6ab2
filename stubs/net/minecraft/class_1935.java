// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1935 stands in for ItemConvertible: anything that has an item form.
package net.minecraft;

public interface class_1935 {
    class_1792 method_8389();
}
