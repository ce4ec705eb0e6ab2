// Stand-in for Minecraft's AbstractClientPlayerEntity (the host game, which can't be had here): a player
// as the client sees it, with its player list entry and skin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 extends class_1657 {
    public class_742(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    /** The player's entry in the server's player list, if the client knows it. */
    protected class_640 method_3123() {
        // Looked up on every call; the game's player caches the entry once found.
        class_310 client = class_310.method_1551();
        class_634 handler = client == null ? null : client.method_1562();
        return handler == null ? null : handler.method_2871(method_5667());
    }

    public class_8685 method_52814() {
        class_640 entry = method_3123();
        return entry == null ? class_1068.method_4648(method_5667()) : entry.method_52810();
    }
}
