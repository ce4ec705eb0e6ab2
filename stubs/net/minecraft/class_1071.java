// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1071 stands in for PlayerSkinProvider: no skin server is reached here, so every profile
// gets the default skin for its UUID.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.concurrent.CompletableFuture;

public class class_1071 {
    public class_8685 method_52862(GameProfile profile) {
        return class_1068.method_4648(profile.getId());
    }

    public CompletableFuture<class_8685> method_52863(GameProfile profile) {
        // Completes at once here, where the game's future waits for the skin fetch.
        return CompletableFuture.completedFuture(method_52862(profile));
    }
}
