// Replacement for Brigadier's IntegerArgumentType (a library no registry serves here): an int argument
// between an inclusive minimum and maximum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/**
 * Examples are empty in this stub; Brigadier lists 0, 123 and -123.
 */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int result = reader.readInt();
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            String bound = result < minimum ? "less than " + minimum : "more than " + maximum;
            // Every failure gets its own new exception type, unlike Brigadier, which reuses its
            // built-in too-low and too-high types.
            throw new SimpleCommandExceptionType(new LiteralMessage("Integer must not be " + bound + ", found " + result))
                    .createWithContext(reader);
        }
        return result;
    }
}
