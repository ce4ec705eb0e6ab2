// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_3610 stands in for FluidState: the fluid in a block; blocks here hold none.
package net.minecraft;

public final class class_3610 {
    public static final class_3610 field_15906 = new class_3610();

    public boolean method_15769() {
        return this == field_15906;
    }
}
