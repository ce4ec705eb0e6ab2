// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_437 stands in for Screen: keeps its client, size, text renderer, title and widgets, renders
// its drawables and hands mouse, key and char events to its children and the focused one.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 implements class_364, class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    /** Opens the screen at this size: keeps the client and its text renderer and builds the widgets. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    public void method_25410(class_310 client, int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        method_48640();
    }

    protected void method_48640() {
        method_41843();
    }

    protected void method_25426() {
    }

    protected void method_41843() {
        method_37067();
        method_25426();
    }

    protected <T extends class_364 & class_4068> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    protected <T extends class_364> T method_25429(T child) {
        children.add(child);
        return child;
    }

    protected void method_37066(class_364 child) {
        children.remove(child);
        drawables.remove(child);
        if (focused == child) focused = null;
    }

    protected void method_37067() {
        children.clear();
        drawables.clear();
        focused = null;
    }

    public List<? extends class_364> method_25396() {
        return children;
    }

    public class_364 method_25399() {
        return focused;
    }

    public void method_25395(class_364 element) {
        if (focused == element) return;
        if (focused != null) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    protected void method_48265(class_364 element) {
        method_25395(element);
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25422() {
        return true;
    }

    public void method_25393() {
    }

    public void method_25432() {
    }

    public void method_49589() {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 drawable : new ArrayList<>(drawables)) drawable.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * With no world this draws nothing, while Minecraft's Screen draws its menu background.
     */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22787 != null && field_22787.field_1687 != null) {
            method_57734(delta);
            method_52752(context);
        }
    }

    /**
     * This and the next method are empty, so no blur or darkening is drawn, unlike Minecraft's
     * Screen.
     */
    protected void method_57734(float delta) {
    }

    protected void method_52752(class_332 context) {
    }

    private class_364 hovered(double mouseX, double mouseY) {
        for (class_364 child : children) if (child.method_25405(mouseX, mouseY)) return child;
        return null;
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        for (class_364 child : new ArrayList<>(children)) child.method_16014(mouseX, mouseY);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        dragging = false;
        class_364 child = hovered(mouseX, mouseY);
        return child != null && child.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return focused != null && dragging && button == 0 && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        class_364 child = hovered(mouseX, mouseY);
        return child != null && child.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape (256) closes the screen, and any other key goes only to the focused element; Tab
        // and the arrow keys don't move focus here, as they do in Minecraft's Screen.
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return true;
    }

    @Override
    public void method_25365(boolean focused) {
    }

    @Override
    public boolean method_25370() {
        return false;
    }

    /** The game window's handle, as the modifier checks pass it to InputUtil. */
    private static long window() {
        return class_310.method_1551().method_22683().method_4490();
    }

    public static boolean method_25441() {
        return class_3675.method_15987(window(), 341) || class_3675.method_15987(window(), 345);
    }

    public static boolean method_25442() {
        return class_3675.method_15987(window(), 340) || class_3675.method_15987(window(), 344);
    }

    public static boolean method_25443() {
        return class_3675.method_15987(window(), 342) || class_3675.method_15987(window(), 346);
    }
}
