// Replacement for Brigadier's DoubleArgumentType (a library no registry serves here): a double argument
// between an inclusive minimum and maximum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/**
 * Examples are empty here, unlike Brigadier, which lists samples such as 0 and 1.2.
 */
public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg() {
        return doubleArg(-Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(double min) {
        return doubleArg(min, Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double result = reader.readDouble();
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            String bound = result < minimum ? "less than " + minimum : "more than " + maximum;
            // Each failure builds a new exception type, not Brigadier's shared built-in too-low or
            // too-high type.
            throw new SimpleCommandExceptionType(new LiteralMessage("Double must not be " + bound + ", found " + result))
                    .createWithContext(reader);
        }
        return result;
    }
}
