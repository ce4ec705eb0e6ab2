// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1092 stands in for BakedModelManager: no models are baked here, so none is found by id.
package net.minecraft;

public class class_1092 {
    public class_1087 getModel(class_2960 id) {
        return null;
    }

    public class_1087 method_4744() {
        return null;
    }
}
