// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_4185 stands in for ButtonWidget: a clickable widget that runs its press action on a click
// (or on Enter/Space when focused).
package net.minecraft;

import java.util.function.Supplier;

public class class_4185 extends class_339 {
    public static final class_7841 field_40754 = textSupplier -> textSupplier.get();
    protected final class_4241 field_22767;

    /**
     * The narration supplier is dropped here, while Minecraft's button keeps it to build what
     * narration reads.
     */
    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narrationSupplier) {
        super(x, y, width, height, message);
        this.field_22767 = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    public void method_25306() {
        field_22767.onPress(this);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        method_25306();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !field_22764) return false;
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            method_25354(class_310.method_1551().method_1483());
            method_25306();
            return true;
        }
        return false;
    }

    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    @FunctionalInterface
    public interface class_7841 {
        class_5250 createNarrationMessage(Supplier<class_5250> textSupplier);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress, field_40754);
        }
    }
}
