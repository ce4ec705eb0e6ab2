// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_265 stands in for VoxelShape: a block shape, kept as one box or nothing.
package net.minecraft;

public final class class_265 {
    private final class_238 box;

    class_265(class_238 box) {
        this.box = box;
    }

    public boolean method_1110() {
        return box == null;
    }

    @Override
    public String toString() {
        return "VoxelShape[" + (box == null ? "empty" : box) + "]";
    }
}
