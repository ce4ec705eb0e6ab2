/*
 * Static helpers that the menu screens call from their key handling and their rendering.
 * handleChatKeyPress checks the key against two bindings of client.field_1690 and queues a
 * PokeAdventureChatScreen over the given screen. On each frame, renderMiddleChatOverlay decides
 * whether that chat screen draws itself or the plain message overlay is drawn.
 */
package net.velneza.pokeadventure;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Chat inside the PokéAdventure screens: the chat and command keys open the chat over the
 * current screen, and the chat messages are drawn on top of the screen's own background.
 */
public final class PokeAdventureChatHelper {

    private PokeAdventureChatHelper() {}

    /**
     * Returns true when the key is the chat key (opens an empty chat) or the command key (opens
     * the chat with "/"). The chat opens on the next task run, so the typed character of the same
     * key does not land in its field.
     */
    public static boolean handleChatKeyPress(class_437 screen, class_310 client, int keyCode, int scanCode) {
        // Without field_1690 no binding can be checked, so the key is left to the caller.
        if (client == null || client.field_1690 == null) return false;
        final String text;
        if (client.field_1690.field_1890.method_1417(keyCode, scanCode)) text = "";
        else if (client.field_1690.field_1845.method_1417(keyCode, scanCode)) text = "/";
        else return false;
        client.execute(() -> {
            // field_1755 is checked again when the task runs, so nothing opens if the screen was
            // replaced in between.
            if (client.field_1755 == screen) client.method_1507(new PokeAdventureChatScreen(screen, text));
        });
        return true;
    }

    /** Draws the recent chat messages as the in-game HUD does. */
    public static void renderChatOverlay(class_332 ctx, class_310 client, int mouseX, int mouseY) {
        if (client == null || client.field_1705 == null) return;
        client.field_1705.method_1743().method_1805(ctx, client.field_1705.method_1738(), mouseX, mouseY, false);
    }

    /**
     * Chat layer of the menu screens: the open chat when the chat screen is over them, the recent
     * messages otherwise.
     */
    public static void renderMiddleChatOverlay(class_332 ctx, class_310 client, int mouseX, int mouseY, float delta) {
        // When the chat screen is open, this parent is being drawn from inside that screen's
        // render; drawing the chat here sets its drawn flag, which prevents a second copy on top.
        if (client != null && client.field_1755 instanceof PokeAdventureChatScreen chat) {
            chat.renderChatOnly(ctx, mouseX, mouseY, delta);
        } else {
            renderChatOverlay(ctx, client, mouseX, mouseY);
        }
    }
}
