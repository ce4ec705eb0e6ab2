/*
 * Connects a desktop window's input calls to a shared MusicApp created for the ONYX_DESKTOP host.
 * Clicks are deferred: mouseClicked only raises a flag, and the next render hands that flag to
 * MusicApp.render with that frame's mouse position and then clears it.
 */
package net.velneza.client.gui;

import net.velneza.client.phone.apps.MusicApp;
import net.velneza.client.phone.rendering.AppRenderHost;
import net.minecraft.class_327;
import net.minecraft.class_332;

public final class OnyxCheezerApp {
    private final MusicApp shared = new MusicApp(AppRenderHost.ONYX_DESKTOP);
    private boolean clickPending;
    /**
     * Height of the last render, kept at least 1, passed to scrollBy so scrolling knows the
     * visible area.
     */
    private int viewportHeight = 1;

    public void tick() {}

    public void close() {
        shared.onClose();
    }

    public void render(class_332 context, class_327 textRenderer, int x, int y, int width, int height,
                       double mouseX, double mouseY) {
        viewportHeight = Math.max(1, height);
        boolean click = clickPending;
        clickPending = false;
        shared.render(context, textRenderer, x, y, width, height, mouseX, mouseY, click);
    }

    public boolean mouseClicked(double mouseX, double mouseY) {
        clickPending = true;
        return true;
    }

    public boolean mouseScrolled(double amount) {
        // A negative amount (wheel down) moves forward 38 px; any other amount moves back 38 px.
        shared.scrollBy(amount < 0 ? 38f : -38f, viewportHeight);
        return true;
    }

    public boolean keyPressed(int keyCode, int modifiers) {
        // The scan code is not available here, so 0 is passed.
        shared.keyPressed(keyCode, 0, modifiers);
        return true;
    }

    public boolean charTyped(char character) {
        shared.charTyped(character, 0);
        return true;
    }
}
