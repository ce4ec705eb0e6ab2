// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_4597 stands in for a vertex consumer provider: it gives the buffer of a render layer. Its
// immediate form keeps one buffer per layer until it draws them (which draws nothing here).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    class class_4598 implements class_4597 {
        private final Map<class_1921, class_287> buffers = new HashMap<>();

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            return buffers.computeIfAbsent(layer, l -> new class_287());
        }

        public void method_22993() {
            buffers.clear();
        }
    }
}
