/*
 * Wraps one AcademyUi built with the flag true and forwards drawing, scroll offset and wheel input
 * to it unchanged.
 */
package net.velneza.client.phone.apps;

import net.velneza.academy.AcademyUi;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** Phone app that hosts the academy UI; drag direction is inverted before forwarding. */
public final class SchoolApp {
    private final AcademyUi academy = new AcademyUi(true);

    public void render(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        academy.render(ctx, tr, x, y, w, h, mx, my, clicked);
    }

    public void setScrollOffset(float offset) { academy.setScrollOffset(offset); }
    public float getScrollOffset() { return academy.getScrollOffset(); }
    public void mouseScrolled(double amount) { academy.mouseScrolled(amount); }
    /**
     * Wheel amounts in mouseScrolled pass through as given, so only drags have their sign flipped.
     */
    public void mouseDragged(double dy) { academy.mouseDragged(-dy); }
}
