// Stand-in for Fabric API's KeyBindingHelper: keeps the key bindings mods register, in order, for the
// game to press.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new ArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        // The same binding can be added twice here, while Fabric API throws on a second
        // registration.
        REGISTERED.add(keyBinding);
        return keyBinding;
    }

    /** The key bindings registered so far, in order. */
    public static List<class_304> standinRegistered() {
        return Collections.unmodifiableList(REGISTERED);
    }
}
