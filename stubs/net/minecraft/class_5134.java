// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_5134 stands in for EntityAttributes: the attributes the mod changes.
package net.minecraft;

public final class class_5134 {
    public static final class_6880<class_1320> field_23719 = new class_6880.class_6883<>(
            class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("attribute")), class_2960.method_60656("generic.movement_speed")),
            new class_1320());

    private class_5134() {
    }
}
