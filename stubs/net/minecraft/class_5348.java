// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_5348 stands in for StringVisitable: text that can be visited segment by segment with styles.
package net.minecraft;

import java.util.Optional;

public interface class_5348 {
    <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style);

    /** Stands in for StringVisitable.StyledVisitor: sees each styled segment; a value stops the visit. */
    @FunctionalInterface
    interface class_5246<T> {
        Optional<T> accept(class_2583 style, String segment);
    }
}
