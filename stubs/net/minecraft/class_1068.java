// Stand-in for Minecraft's DefaultSkinHelper (the host game, which can't be had here): the default skin a
// player without one gets, picked from its UUID.
package net.minecraft;

import java.util.UUID;

public class class_1068 {
    /**
     * Only two skins here, chosen by hash parity; the game picks among more default skins from the
     * UUID.
     */
    private static final class_8685 WIDE = skin("wide/steve", class_8685.class_7920.field_41123);
    private static final class_8685 SLIM = skin("slim/alex", class_8685.class_7920.field_41122);

    private static class_8685 skin(String name, class_8685.class_7920 model) {
        return new class_8685(class_2960.method_60656("textures/entity/player/" + name + ".png"), null, null, null, model, true);
    }

    public static class_8685 method_4648(UUID uuid) {
        return (uuid.hashCode() & 1) == 0 ? WIDE : SLIM;
    }
}
