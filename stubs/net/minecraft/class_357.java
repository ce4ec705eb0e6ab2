// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_357 stands in for SliderWidget: a widget holding a value from 0 to 1, set by clicking or
// dragging along it or with the arrow keys; subclasses update the message and apply the value.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    protected abstract void method_25344();

    protected abstract void method_25346();

    private void setValue(double value) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (old != field_22753) method_25346();
        method_25344();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (method_46426() + 4)) / (field_22758 - 8));
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 263 || keyCode == 262) {
            setValue(field_22753 + (keyCode == 263 ? -1.0 : 1.0) / (field_22758 - 8));
            return true;
        }
        return false;
    }
}
