// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_410 stands in for ConfirmScreen: a question with Yes and No buttons that calls back with
// the answer.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

public class class_410 extends class_437 {
    protected final BooleanConsumer field_2403;
    private final class_2561 message;
    private final class_2561 yesText;
    private final class_2561 noText;

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message) {
        this(callback, title, message, class_2561.method_43471("gui.yes"), class_2561.method_43471("gui.no"));
    }

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message, class_2561 yesText, class_2561 noText) {
        super(title);
        this.field_2403 = callback;
        this.message = message;
        this.yesText = yesText;
        this.noText = noText;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(yesText, button -> field_2403.accept(true))
                .method_46434(field_22789 / 2 - 155, field_22790 / 6 + 96, 150, 20).method_46431());
        method_37063(class_4185.method_46430(noText, button -> field_2403.accept(false))
                .method_46434(field_22789 / 2 + 5, field_22790 / 6 + 96, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 70, 0xFFFFFF);
        // The message is drawn as one line; Minecraft's confirm screen wraps it.
        context.method_27534(field_22793, message, field_22789 / 2, 90, 0xFFFFFF);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            field_2403.accept(false);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
