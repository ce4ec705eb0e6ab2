// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2185 stands in for AbstractBannerBlock: the kind of every banner, standing (class_2215) or on a wall
// (class_2546), by which the mod tells a banner.
package net.minecraft;

public class class_2185 extends class_2248 {
    /**
     * No colour here, unlike Minecraft's banners.
     */
    public class_2185(class_4970.class_2251 settings) {
        super(settings);
    }
}
