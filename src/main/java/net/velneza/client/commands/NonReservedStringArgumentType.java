/*
 * Wraps a Brigadier string argument and fails parsing when the value, trimmed and lowercased,
 * equals a reserved word. The greedy form also fails when the value begins with a reserved word
 * followed by a space. Reserved words are normalized the same way once, at construction, so
 * matching ignores case and surrounding spaces.
 */
package net.velneza.client.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * String argument that rejects reserved keywords; the greedy variant also rejects values starting with one.
 */
public final class NonReservedStringArgumentType implements ArgumentType<String> {
    private static final SimpleCommandExceptionType RESERVED = new SimpleCommandExceptionType(new LiteralMessage("Reserved command keyword"));

    private final StringArgumentType delegate;
    private final Set<String> reserved;
    private final boolean rejectPrefix;

    private NonReservedStringArgumentType(StringArgumentType delegate, boolean rejectPrefix, String... reservedValues) {
        this.delegate = delegate;
        this.rejectPrefix = rejectPrefix;
        this.reserved = new LinkedHashSet<>();
        for (String value : reservedValues) {
            // Null entries become empty and are dropped along with blank ones, so reserved never
            // holds an empty token; entries that match after lowercasing collapse into one set
            // element.
            String normalized = String.valueOf(value == null ? "" : value).trim().toLowerCase(Locale.ROOT);
            if (!normalized.isEmpty()) this.reserved.add(normalized);
        }
    }

    public static NonReservedStringArgumentType word(String... reserved) { return new NonReservedStringArgumentType(StringArgumentType.word(), false, reserved); }

    public static NonReservedStringArgumentType greedy(String... reserved) { return new NonReservedStringArgumentType(StringArgumentType.greedyString(), true, reserved); }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String value = delegate.parse(reader);
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        boolean invalid = reserved.contains(normalized);
        if (!invalid && rejectPrefix) {
            for (String token : reserved) {
                // The trailing space requires a whole first word: with the reserved word "stop",
                // "stop now" is rejected but "stopper" passes.
                if (normalized.startsWith(token + " ")) { invalid = true; break; }
            }
        }
        if (invalid) {
            // Rewinding to where the argument started makes the error point at the rejected value
            // rather than past it.
            reader.setCursor(start);
            throw RESERVED.createWithContext(reader);
        }
        return value;
    }

    @Override
    public Collection<String> getExamples() { return rejectPrefix ? Set.of("hello", "hello world") : Set.of("player_name", "value"); }
}
