// Stand-in for Minecraft's ServerPlayerEntity (the host game, which can't be had here): a player on the
// server side. The stand-in game runs one player in one process, so a message sent to it is printed like
// the local player's: "[chat] ..." or "[action bar] ...".
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_3222 extends class_1657 {
    public class_3222(class_1937 world, GameProfile profile) {
        super(world, profile);
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println((overlay ? "[action bar] " : "[chat] ") + message.getString());
    }
}
