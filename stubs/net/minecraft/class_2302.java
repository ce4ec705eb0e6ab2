// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2302 stands in for CropBlock: a crop with an age.
package net.minecraft;

public class class_2302 extends class_2248 {
    private static final class_2758 AGE = class_2758.method_11867("age", 0, 7);

    public class_2302(class_4970.class_2251 settings) {
        super(settings);
    }

    /** Whether the crop is fully grown. */
    public boolean method_9825(class_2680 state) {
        // Ageless states give false here, while Minecraft throws.
        return state.method_28498(AGE) && state.method_11654(AGE) >= 7;
    }
}
