// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2546 stands in for WallBannerBlock: a banner on a wall, facing a direction.
package net.minecraft;

public class class_2546 extends class_2185 {
    public static final class_2754<class_2350> field_11722 = class_2741.field_12481;

    /**
     * Takes only settings, whereas Minecraft's WallBannerBlock also takes the banner's dye colour.
     */
    public class_2546(class_4970.class_2251 settings) {
        super(settings);
    }
}
