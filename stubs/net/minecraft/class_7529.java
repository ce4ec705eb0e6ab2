// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_7529 stands in for EditBoxWidget: a multi-line text box that holds, edits and returns its
// text (typed characters and Enter go in at the end, Backspace removes the last character) within
// a maximum length.
package net.minecraft;

import java.util.function.Consumer;

public class class_7529 extends class_339 {
    private final class_327 textRenderer;
    private final class_2561 placeholder;
    private String text = "";
    private int maxLength = Integer.MAX_VALUE;
    private Consumer<String> changeListener = value -> {
    };

    public class_7529(class_327 textRenderer, int x, int y, int width, int height, class_2561 placeholder, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
        this.placeholder = placeholder;
    }

    public String method_44405() {
        return text;
    }

    public void method_44400(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changeListener.accept(this.text);
    }

    public void method_44402(int maxLength) {
        if (maxLength < 0) throw new IllegalArgumentException("Character limit cannot be negative");
        this.maxLength = maxLength;
    }

    public void method_44401(Consumer<String> listener) {
        this.changeListener = listener;
    }

    private void append(String value) {
        // Drops the whole insertion when it would pass the limit, while the game's box keeps as
        // much as fits.
        if (text.length() + value.length() > maxLength) return;
        text += value;
        changeListener.accept(text);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!field_22764 || !method_25370() || chr < 32 || chr == 127) return false;
        append(Character.toString(chr));
        return true;
    }

    /**
     * Handles only Enter, keypad Enter, Backspace and Ctrl+V (GLFW key codes); the game's box also
     * moves a cursor, selects, copies, cuts and deletes forward.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22764 || !method_25370()) return false;
        if (keyCode == 257 || keyCode == 335) {
            append("\n");
            return true;
        }
        if (keyCode == 259 && !text.isEmpty()) {
            text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
            changeListener.accept(text);
            return true;
        }
        if ((modifiers & 2) != 0 && keyCode == 86) {
            append(class_310.method_1551().field_1774.method_1460());
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!method_25405(mouseX, mouseY) || button != 0) return false;
        method_25365(true);
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int y = method_46427() + 4;
        if (text.isEmpty() && placeholder != null) {
            context.method_51439(textRenderer, placeholder, method_46426() + 4, y, 0xCCCCCC, false);
            return;
        }
        for (class_5481 line : textRenderer.method_1728(class_2561.method_43470(text), field_22758 - 8)) {
            context.method_51430(textRenderer, line, method_46426() + 4, y, 0xE0E0E0, false);
            y += textRenderer.field_2000;
        }
    }
}
