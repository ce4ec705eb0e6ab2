// Stand-in for Minecraft's ClientPlayerEntity (the host game, which can't be had here): the local player.
// What the game shows it is printed: chat as "[chat] ...", the action bar as "[action bar] ...".
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    /** The client's network handler when the player is made (the client gets one then if it has none). */
    public final class_634 field_3944;
    public class_744 field_3913 = new class_744();

    public class_746(class_310 client, class_638 world, GameProfile profile) {
        super(world, profile);
        // Creates a network handler when the client has none, which the game's player never does.
        if (client != null && client.method_1562() == null) client.standinNetworkHandler = new class_634();
        this.field_3944 = client == null ? null : client.method_1562();
    }

    /** Sneaks while the sneak input is held. */
    @Override
    public boolean method_5715() { return field_3913.field_3903; }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println((overlay ? "[action bar] " : "[chat] ") + message.getString());
    }

    /** Asks the server to respawn the player. */
    public void method_7331() {
        field_3944.method_52787(new class_2799(class_2799.class_2800.field_12774));
    }
}
