// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_5250 stands in for MutableText: a text that keeps its string or translation key (shown translated
// with its arguments, class_1074), its style and its siblings, and can be appended to and styled.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String literal;
    private final String key;
    private final Object[] args;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public String standinKey() {
        return key;
    }

    @Override
    public String standinOwnString() {
        return key == null ? literal : class_1074.standinTranslate(key, args);
    }

    @Override
    public class_5250 method_27662() {
        return new class_5250(literal, key, args);
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public List<class_2561> method_10855() {
        return siblings;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style == null ? class_2583.field_24360 : style;
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> change) {
        return method_10862(change.apply(style));
    }

    public class_5250 method_27692(class_124 formatting) {
        return method_10862(style.method_27707(formatting));
    }

    public class_5250 method_54663(int rgb) {
        return method_10862(style.method_36139(rgb));
    }

    @Override
    public String toString() {
        return "text[" + getString() + (args.length == 0 ? "" : ", args=" + Arrays.toString(args)) + "]";
    }
}
