// Stand-in for Minecraft's WorldChunk (the host game, which can't be had here): a loaded chunk of
// the client world, holding its block entities by position.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2818 {
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();

    /** The chunk's block entities by position; the game fills it when it loads the chunk. */
    public Map<class_2338, class_2586> method_12214() {
        return blockEntities;
    }
}
