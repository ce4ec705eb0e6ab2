// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_6880 stands in for RegistryEntry: a value with the key it is registered under, if any.
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
    T comp_349();

    Optional<class_5321<T>> method_40230();

    /** Stands in for RegistryEntry.Reference: an entry of a registry. */
    final class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;

        public class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T comp_349() {
            return value;
        }

        @Override
        public Optional<class_5321<T>> method_40230() {
            // A null key gives an empty Optional here; the game's reference always has its key.
            return Optional.ofNullable(key);
        }
    }
}
