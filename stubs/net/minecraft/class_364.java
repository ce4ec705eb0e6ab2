// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_364 stands in for Element: a part of a screen that takes mouse, key and char events.
package net.minecraft;

public interface class_364 {
    default void method_16014(double mouseX, double mouseY) {
    }

    default boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean method_16803(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean method_25400(char chr, int modifiers) {
        return false;
    }

    default boolean method_25405(double mouseX, double mouseY) {
        return false;
    }

    void method_25365(boolean focused);

    boolean method_25370();
}
