// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_5599 stands in for EntityModelLoader: the baked model parts by layer; no entity models are
// loaded here, so no layer has one.
package net.minecraft;

public class class_5599 {
    public class_630 method_32072(class_5601 layer) {
        // Always null here, while Minecraft throws IllegalArgumentException for a layer with no
        // model.
        return null;
    }
}
