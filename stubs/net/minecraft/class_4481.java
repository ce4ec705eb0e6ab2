// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_4481 stands in for BeehiveBlock: a hive with a honey level.
package net.minecraft;

public class class_4481 extends class_2248 {
    public static final class_2758 field_20420 = class_2758.method_11867("honey_level", 0, 5);

    public class_4481(class_4970.class_2251 settings) {
        super(settings);
    }
}
