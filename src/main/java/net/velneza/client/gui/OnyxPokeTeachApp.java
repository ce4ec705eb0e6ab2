package net.velneza.client.gui;

import net.velneza.academy.AcademyUi;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Onyx wrapper around the shared {@link AcademyUi}.
 * Only input plumbing is provided here: a click is remembered and replayed
 * to the academy on the next render.
 */
public final class OnyxPokeTeachApp {
    private final AcademyUi academy = new AcademyUi(false);
    private boolean clickPending;
    private double clickX;
    private double clickY;

    /**
     * A pending click is replayed at its stored position for exactly one frame, so the academy
     * sees it once.
     */
    public void render(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        double effectiveX = clickPending ? clickX : mx;
        double effectiveY = clickPending ? clickY : my;
        academy.render(ctx, tr, x, y, w, h, effectiveX, effectiveY, clickPending);
        clickPending = false;
    }

    /**
     * Only the last click before a render is kept. The click is always reported as handled.
     */
    public boolean mouseClicked(double mx, double my, int x, int y, int w, int h) {
        clickPending = true;
        clickX = mx;
        clickY = my;
        return true;
    }

    public void mouseScrolled(double amount) {
        academy.mouseScrolled(amount);
    }

    /**
     * Drag direction is inverted before reaching the academy.
     */
    public void mouseDragged(double dy) {
        academy.mouseDragged(-dy);
    }
}
