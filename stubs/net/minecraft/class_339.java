// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_339 stands in for ClickableWidget: a widget with a position, a size and a message, that
// draws its message and takes clicks when active and visible.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364 {
    private int x;
    private int y;
    protected int field_22758;
    protected int field_22759;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    protected boolean field_22762;
    protected float field_22765 = 1.0f;
    private class_2561 message;
    private boolean focused;
    private class_7919 tooltip;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public void method_46421(int x) {
        this.x = x;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    public void method_48229(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int method_25368() {
        return field_22758;
    }

    public int method_25364() {
        return field_22759;
    }

    public void method_25358(int width) {
        this.field_22758 = width;
    }

    public void method_53533(int height) {
        this.field_22759 = height;
    }

    public void method_55444(int width, int height, int x, int y) {
        this.field_22758 = width;
        this.field_22759 = height;
        this.x = x;
        this.y = y;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** Sets how opaque the widget is drawn, from 0 (unseen) to 1. */
    public void method_25350(float alpha) {
        this.field_22765 = alpha;
    }

    /**
     * The tooltip is only stored: this stub never shows it, unlike Minecraft, which shows it while
     * the widget is hovered.
     */
    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    public boolean method_49606() {
        return field_22762;
    }

    public boolean method_25367() {
        return field_22762 || focused;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        field_22762 = method_25405(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
    }

    /** Draws the widget; by default its message centred in its box. */
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Minecraft leaves this method abstract, so each widget draws itself; this stub draws the
        // message centred and ignores the alpha.
        if (message != null) {
            class_327 font = class_310.method_1551().field_1772;
            context.method_27534(font, message, x + field_22758 / 2, y + (field_22759 - 8) / 2, field_22763 ? 0xFFFFFF : 0xA0A0A0);
        }
    }

    public void method_25348(double mouseX, double mouseY) {
    }

    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
    }

    /**
     * Plays no sound in this stub, unlike Minecraft, which plays the button click sound here.
     */
    public void method_25354(class_1144 soundManager) {
    }

    protected boolean method_25361(double mouseX, double mouseY) {
        return field_22763 && field_22764 && method_25405(mouseX, mouseY);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0 || !method_25361(mouseX, mouseY)) return false;
        method_25354(class_310.method_1551().method_1483());
        method_25348(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return button == 0;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button != 0) return false;
        method_25349(mouseX, mouseY, deltaX, deltaY);
        return true;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }
}
