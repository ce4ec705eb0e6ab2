// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_338 stands in for ChatHud: the chat messages shown, printed as they are added.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
    private final class_310 client;
    private final List<class_2561> messages = new ArrayList<>();

    public class_338(class_310 client) {
        this.client = client;
    }

    public void method_1812(class_2561 message) {
        messages.add(message);
        System.out.println("[chat] " + message.getString());
    }

    /** The messages added, oldest first. */
    public List<class_2561> standinMessages() {
        return messages;
    }
}
