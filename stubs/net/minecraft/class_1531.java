// Stand-in for Minecraft's ArmorStandEntity (the host game, which can't be had here): a stand that wears
// equipment and may carry a name.
package net.minecraft;

public class class_1531 extends class_1309 {
    public class_1531(class_1937 world, double x, double y, double z) {
        super(class_1299.ARMOR_STAND, world);
        method_5814(x, y, z);
    }
}
