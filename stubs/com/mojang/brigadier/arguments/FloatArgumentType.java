// Replacement for Brigadier's FloatArgumentType (a library no registry serves here): a float argument
// between an inclusive minimum and maximum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/**
 * getExamples keeps the empty default here, while Brigadier lists samples such as 0 and .5.
 */
public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg() {
        return floatArg(-Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min) {
        return floatArg(min, Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float result = reader.readFloat();
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            String bound = result < minimum ? "less than " + minimum : "more than " + maximum;
            // A fresh exception type is made on every failure, where Brigadier raises its shared
            // built-in too-low or too-high type.
            throw new SimpleCommandExceptionType(new LiteralMessage("Float must not be " + bound + ", found " + result))
                    .createWithContext(reader);
        }
        return result;
    }
}
