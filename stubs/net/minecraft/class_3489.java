// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_3489 stands in for ItemTags: the item tags the mod names.
package net.minecraft;

public final class class_3489 {
    public static final class_6862<class_1792> field_42611 = class_6862.method_40092(class_7924.field_41197, class_2960.method_60656("swords"));

    private class_3489() {
    }
}
