// Stand-in for Minecraft's EntityModelLayers (the host game, which can't be had here): the model layers the
// mod builds models from.
package net.minecraft;

public class class_5602 {
    public static final class_5601 field_27549 = new class_5601(class_2960.method_60656("dolphin"), "main");
    public static final class_5601 field_27578 = new class_5601(class_2960.method_60656("player_head"), "main");
}
