// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_8113 stands in for DisplayEntity: an entity that only shows something.
package net.minecraft;

public abstract class class_8113 extends class_1297 {
    /** Stands in for DisplayEntity.ItemDisplayEntity: shows an item stack. */
    public static class class_8122 extends class_8113 {
        /**
         * Always the empty stack here; the game's display reads its tracked item.
         */
        private class_1799 stack = class_1799.field_8037;

        public class_1799 method_48900() {
            return stack;
        }
    }
}
