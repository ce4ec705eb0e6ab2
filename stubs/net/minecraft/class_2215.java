// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2215 stands in for BannerBlock: a standing banner, turned by a 16-step rotation.
package net.minecraft;

public class class_2215 extends class_2185 {
    public static final class_2758 field_9924 = class_2741.field_12532;

    public class_2215(class_4970.class_2251 settings) {
        super(settings);
    }
}
