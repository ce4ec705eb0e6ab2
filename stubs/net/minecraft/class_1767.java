// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1767 stands in for DyeColor: a dye colour with the colour it gives sign text.
package net.minecraft;

public enum class_1767 {
    field_7945(0xA020F0);

    private final int signColor;

    class_1767(int signColor) {
        this.signColor = signColor;
    }

    public int method_16357() {
        return signColor;
    }
}
