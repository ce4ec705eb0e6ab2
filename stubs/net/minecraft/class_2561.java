// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2561 stands in for Text: a chat text with a string (literal, or a translation key shown translated),
// a style and sibling texts; getString() joins them.
package net.minecraft;

import java.util.List;

public interface class_2561 extends com.mojang.brigadier.Message, class_5348 {
    static class_5250 method_43470(String text) {
        return new class_5250(text == null ? "null" : text, null, new Object[0]);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(null, key, new Object[0]);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(null, key, args);
    }

    static class_5250 method_43473() {
        return new class_5250("", null, new Object[0]);
    }

    /**
     * A null string gives the literal "null" here; Minecraft's Text.of gives an empty text
     * instead.
     */
    static class_2561 method_30163(String text) {
        return method_43470(text);
    }

    class_2583 method_10866();

    List<class_2561> method_10855();

    /** The text's own string, without its siblings. */
    String standinOwnString();

    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(standinOwnString());
        for (class_2561 sibling : method_10855()) out.append(sibling.getString());
        return out.toString();
    }

    /** Visits this text's own string, then each sibling's, with its style (or the given one when unstyled). */
    @Override
    default <T> java.util.Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 style) {
        // The own style replaces the parent's whole unless empty; Minecraft merges them, filling
        // unset parts from the parent.
        class_2583 own = method_10866() == class_2583.field_24360 ? style : method_10866();
        java.util.Optional<T> result = visitor.accept(own, standinOwnString());
        if (result.isPresent()) return result;
        for (class_2561 sibling : method_10855()) {
            result = sibling.method_27658(visitor, own);
            if (result.isPresent()) return result;
        }
        return java.util.Optional.empty();
    }

    default class_5250 method_27661() {
        class_5250 copy = method_27662();
        copy.method_10862(method_10866());
        for (class_2561 sibling : method_10855()) copy.method_10852(sibling);
        return copy;
    }

    /**
     * Always literal, so a translatable text copies as its shown string; Minecraft keeps the
     * original content.
     */
    default class_5250 method_27662() {
        return method_43470(standinOwnString());
    }

    /**
     * Every code point, siblings' too, gets this text's own style; Minecraft keeps each part's
     * style.
     */
    default class_5481 method_30937() {
        class_2561 self = this;
        return visitor -> {
            String s = self.getString();
            int index = 0;
            for (int i = 0; i < s.length(); ) {
                int cp = s.codePointAt(i);
                if (!visitor.accept(index++, self.method_10866(), cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    /** Stands in for Text.Serialization: texts as JSON. */
    public static class class_2562 {
        public static String method_10867(class_2561 text, class_5455 registries) {
            return toJson(text).toString();
        }

        /**
         * Leaves out translation arguments and events, and always writes colours as hex, where
         * Minecraft names formatting colours.
         */
        private static com.google.gson.JsonObject toJson(class_2561 text) {
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            if (text instanceof class_5250 m && m.standinKey() != null) o.addProperty("translate", m.standinKey());
            else o.addProperty("text", text.standinOwnString());
            class_2583 style = text.method_10866();
            if (style.method_10973() != null) o.addProperty("color", String.format("#%06X", style.method_10973().method_27716() & 0xFFFFFF));
            if (style.method_10984()) o.addProperty("bold", true);
            if (style.method_10966()) o.addProperty("italic", true);
            if (style.method_10965()) o.addProperty("underlined", true);
            if (!text.method_10855().isEmpty()) {
                com.google.gson.JsonArray extra = new com.google.gson.JsonArray();
                for (class_2561 sibling : text.method_10855()) extra.add(toJson(sibling));
                o.add("extra", extra);
            }
            return o;
        }
    }
}
