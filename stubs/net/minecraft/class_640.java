// Stand-in for Minecraft's PlayerListEntry (the host game, which can't be had here): a player in the
// server's player list, with its profile and skin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;
    private class_8685 skin;

    public class_640(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile method_2966() { return profile; }

    public class_8685 method_52810() {
        return skin != null ? skin : class_1068.method_4648(profile.getId());
    }

    /**
     * Not in the game's class; sets the skin this stub returns.
     */
    public void standinSetSkin(class_8685 skin) { this.skin = skin; }
}
