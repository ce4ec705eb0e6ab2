/*
 * Extends class_408 and coordinates with its parent through the drawn flag. Rendering clears the
 * flag, draws the parent, and draws the chat itself only if the parent's render didn't call
 * renderChatOnly. Key handling goes to class_408 first; the parent is then passed to method_1507
 * whenever field_1755 has become null.
 */
package net.velneza.pokeadventure;

import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_437;

/**
 * The chat opened over a PokéAdventure screen: the screen stays drawn behind it, and sending or
 * closing the chat returns to that screen.
 */
public final class PokeAdventureChatScreen extends class_408 {
    private final class_437 parent;
    /** Set when the parent drew the chat itself during its render. */
    private boolean drawn;

    public PokeAdventureChatScreen(class_437 parent, String text) {
        super(text);
        this.parent = parent;
    }

    /**
     * The parent is drawn first and calls renderChatOnly at its chat layer; a parent that has no
     * chat layer gets the chat drawn over it.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        drawn = false;
        if (parent != null) parent.method_25394(ctx, mouseX, mouseY, delta);
        if (!drawn) renderChatOnly(ctx, mouseX, mouseY, delta);
    }

    /** Draws the chat messages and the input line only. */
    public void renderChatOnly(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Setting the flag before drawing is what tells method_25394 to skip its own fallback
        // draw.
        drawn = true;
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    /** Enter (message sent) and Escape close the chat back to the parent screen. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        boolean handled = super.method_25404(keyCode, scanCode, modifiers);
        // Any key that leaves field_1755 null triggers the return; keys that don't keep the chat
        // open.
        if (field_22787 != null && field_22787.field_1755 == null) field_22787.method_1507(parent);
        return handled;
    }
}
