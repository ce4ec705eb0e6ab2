// Stand-in for Minecraft's ItemStackParticleEffect (the host game, which can't be had here): a particle showing
// an item stack.
package net.minecraft;

public class class_2392 implements class_2394 {
    private final class_1799 stack;

    /**
     * The type is ignored here, while Minecraft's keeps it.
     */
    public class_2392(class_2396<class_2392> type, class_1799 stack) {
        this.stack = stack;
    }
}
