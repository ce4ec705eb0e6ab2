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

    /** Draws the messages, newest at the bottom, above the bottom of the screen. */
    public void method_1805(class_332 context, int currentTick, int mouseX, int mouseY, boolean focused) {
        int y = client.method_22683().method_4502() - 40;
        for (int i = messages.size() - 1; i >= 0 && y > 0; i--, y -= 9) {
            context.method_27535(client.field_1772, messages.get(i), 2, y, 0xFFFFFF);
        }
    }
}
