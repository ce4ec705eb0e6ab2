// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_342 stands in for TextFieldWidget: a one-line text field that holds, edits and returns
// its text (typed characters go in at the cursor; Backspace, Delete, arrows, Home, End and
// Ctrl+A/C/V/X work), within a maximum length and an optional predicate.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String field_2092 = "";
    private int maxLength = 32;
    private int cursor;
    private int selectionEnd;
    private boolean editable = true;
    private boolean drawsBackground = true;
    private boolean focusUnlocked = true;
    private int editableColor = 0xE0E0E0;
    private Consumer<String> changedListener;
    private Predicate<String> textPredicate = text -> true;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    public String method_1882() {
        return field_2092;
    }

    public void method_1852(String text) {
        if (!textPredicate.test(text)) return;
        field_2092 = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = selectionEnd = field_2092.length();
        changed();
    }

    private void changed() {
        if (changedListener != null) changedListener.accept(field_2092);
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (field_2092.length() > maxLength) {
            field_2092 = field_2092.substring(0, maxLength);
            changed();
        }
        cursor = Math.min(cursor, field_2092.length());
        selectionEnd = Math.min(selectionEnd, field_2092.length());
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    public void method_1890(Predicate<String> predicate) {
        this.textPredicate = predicate;
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public void method_1862(boolean visible) {
        this.field_22764 = visible;
    }

    public boolean method_1885() {
        return field_22764;
    }

    public void method_1858(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    public void method_1872(boolean focusUnlocked) {
        this.focusUnlocked = focusUnlocked;
    }

    public void method_1868(int color) {
        this.editableColor = color;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public int method_1881() {
        return cursor;
    }

    public void method_1883(int cursor, boolean extendSelection) {
        this.cursor = Math.max(0, Math.min(field_2092.length(), cursor));
        if (!extendSelection) selectionEnd = this.cursor;
    }

    /** Replaces the selection (or inserts at the cursor) with the text, as far as the length allows. */
    private void write(String text) {
        int start = Math.min(cursor, selectionEnd);
        int end = Math.max(cursor, selectionEnd);
        int room = maxLength - field_2092.length() + (end - start);
        if (room <= 0 && !text.isEmpty()) return;
        String insert = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        String result = field_2092.substring(0, start) + insert + field_2092.substring(end);
        if (!textPredicate.test(result)) return;
        field_2092 = result;
        cursor = selectionEnd = start + insert.length();
        changed();
    }

    private void erase(int offset) {
        if (cursor != selectionEnd) {
            write("");
            return;
        }
        int from = Math.max(0, Math.min(cursor, cursor + offset));
        int to = Math.min(field_2092.length(), Math.max(cursor, cursor + offset));
        if (from == to) return;
        String result = field_2092.substring(0, from) + field_2092.substring(to);
        if (!textPredicate.test(result)) return;
        field_2092 = result;
        cursor = selectionEnd = from;
        changed();
    }

    private String selected() {
        return field_2092.substring(Math.min(cursor, selectionEnd), Math.max(cursor, selectionEnd));
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!field_22764 || !method_25370() || !editable) return false;
        if (chr < 32 || chr == 127 || chr == '\u00a7') return false;
        write(Character.toString(chr));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22764 || !method_25370()) return false;
        boolean ctrl = (modifiers & 2) != 0;
        boolean shift = (modifiers & 1) != 0;
        class_309 keyboard = class_310.method_1551().field_1774;
        if (ctrl && keyCode == 65) {
            cursor = field_2092.length();
            selectionEnd = 0;
            return true;
        }
        if (ctrl && keyCode == 67) {
            keyboard.method_1455(selected());
            return true;
        }
        if (ctrl && keyCode == 86) {
            // Pasted text goes in as it is; the game first strips characters it does not allow,
            // which method_25400 rejects here only for typed characters.
            if (editable) write(keyboard.method_1460());
            return true;
        }
        if (ctrl && keyCode == 88) {
            keyboard.method_1455(selected());
            if (editable) write("");
            return true;
        }
        // Ctrl changes nothing for these keys here; the game erases and moves by whole words when
        // Ctrl is held with Backspace, Delete or the arrows.
        switch (keyCode) {
            case 259 -> {
                if (editable) erase(-1);
                return true;
            }
            case 261 -> {
                if (editable) erase(1);
                return true;
            }
            case 262 -> {
                method_1883(cursor + 1, shift);
                return true;
            }
            case 263 -> {
                method_1883(cursor - 1, shift);
                return true;
            }
            case 268 -> {
                method_1883(0, shift);
                return true;
            }
            case 269 -> {
                method_1883(field_2092.length(), shift);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!method_25405(mouseX, mouseY) || button != 0) return false;
        if (focusUnlocked) method_25365(true);
        // The 4 is taken off even when no background is drawn, though method_48579 shifts text by
        // 4 only with a background; the game offsets only with a background, counts scrolled-off
        // characters and extends the selection on Shift-click.
        method_1883(textRenderer.method_27523(field_2092, (int) mouseX - method_46426() - 4).length(), false);
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int textX = method_46426() + (drawsBackground ? 4 : 0);
        int textY = method_46427() + (drawsBackground ? (field_22759 - 8) / 2 : 0);
        if (field_2092.isEmpty() && placeholder != null && !method_25370()) {
            context.method_51439(textRenderer, placeholder, textX, textY, 0x707070, true);
        } else {
            // The whole text is recorded; the game cuts it to the inner width, scrolls to the
            // cursor and draws the cursor and selection, none of which this stub does.
            context.method_51433(textRenderer, field_2092, textX, textY, editable ? editableColor : 0x707070, true);
        }
    }
}
