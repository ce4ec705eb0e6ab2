// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_4970 stands in for AbstractBlock: the base of blocks, made from settings.
package net.minecraft;

public abstract class class_4970 {
    protected class_4970(class_2251 settings) {
    }

    /** Stands in for AbstractBlock.Settings. */
    public static class class_2251 {
        public static class_2251 method_9637() {
            return new class_2251();
        }
    }
}
