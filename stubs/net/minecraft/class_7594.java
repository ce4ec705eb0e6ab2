// Stand-in for Minecraft's MessageHandler (the host game, which can't be had here): what takes the chat
// messages the client receives. The mod only hooks it.
package net.minecraft;

public class class_7594 {

    /**
     * Empty here; the game's handler shows the message.
     */
    public void onChatMessage(class_7471 message, com.mojang.authlib.GameProfile sender, class_2556.class_7602 parameters) {
    }
}
