// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_4235 stands in for the sound channel: it hands out sources, each behind a manager that
// runs actions on it (at once here, as there is no audio thread).
package net.minecraft;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class class_4235 {
    public CompletableFuture<class_4236> method_19723(class_4225.class_4105 mode) {
        // This always completes at once with a new source, while Minecraft's future can hold null
        // when no source is free.
        return CompletableFuture.completedFuture(new class_4236(new class_4224()));
    }

    public static class class_4236 {
        private final class_4224 source;

        class_4236(class_4224 source) {
            this.source = source;
        }

        public void method_19735(Consumer<class_4224> action) {
            action.accept(source);
        }
    }
}
