// Replacement for Brigadier's StringArgumentType (a library no registry serves here): a single word,
// a word or quoted string, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * getExamples keeps the empty default here, unlike Brigadier, which lists samples for each kind.
 */
public class StringArgumentType implements ArgumentType<String> {
    /**
     * Private here with no getType, whereas Brigadier makes StringType public and returns it from
     * getType.
     */
    private enum StringType { SINGLE_WORD, QUOTABLE_PHRASE, GREEDY_PHRASE }

    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(StringType.SINGLE_WORD);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(StringType.QUOTABLE_PHRASE);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(StringType.GREEDY_PHRASE);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        switch (type) {
            case GREEDY_PHRASE: {
                String text = reader.getRemaining();
                reader.setCursor(reader.getTotalLength());
                return text;
            }
            case SINGLE_WORD:
                return reader.readUnquotedString();
            default:
                return reader.readString();
        }
    }

    /** The value as it must be typed to read back as one string: quoted when it holds other characters. */
    public static String escapeIfRequired(String input) {
        for (char c : input.toCharArray()) {
            if (!StringReader.isAllowedInUnquotedString(c)) {
                return "\"" + input.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
        }
        return input;
    }

    @Override
    public String toString() {
        return "string()";
    }
}
