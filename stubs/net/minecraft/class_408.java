// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_408 stands in for ChatScreen: the chat input, opened with some text already typed.
package net.minecraft;

public class class_408 extends class_437 {
    private final String originalChatText;
    protected class_342 field_2382;

    public class_408(String originalChatText) {
        super(class_2561.method_43471("chat_screen.title"));
        this.originalChatText = originalChatText;
    }

    @Override
    protected void method_25426() {
        field_2382 = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43471("chat.editBox"));
        field_2382.method_1880(256);
        field_2382.method_1852(originalChatText);
        method_25429(field_2382);
        method_48265(field_2382);
    }

    /** Enter sends the text typed (a command when it starts with /) and closes the chat. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 257 && keyCode != 335) return super.method_25404(keyCode, scanCode, modifiers);
        String text = field_2382.method_1882().trim();
        if (!text.isEmpty()) {
            // No sent message is added to the chat history here, unlike Minecraft's chat screen,
            // which records each for the up and down keys.
            if (text.startsWith("/")) field_22787.method_1562().method_45730(text.substring(1));
            else field_22787.method_1562().method_45729(text);
        }
        field_22787.method_1507(null);
        return true;
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
