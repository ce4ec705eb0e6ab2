// Replacement for Brigadier's ArgumentCommandNode (a library no registry serves here): a named value of
// a command, read by its argument type.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    /**
     * Only stored; with no listSuggestions in this stub, nothing offers these.
     */
    private final SuggestionProvider<S> customSuggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement,
                               SuggestionProvider<S> customSuggestions) {
        super(command, requirement);
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        // Stores the bare value without the start and end that Brigadier records as a
        // ParsedArgument.
        arguments.put(name, type.parse(reader));
    }

    @Override
    public boolean isValidInput(String input) {
        try {
            StringReader reader = new StringReader(input);
            parse(reader, new HashMap<>());
            return !reader.canRead() || reader.peek() == ' ';
        } catch (CommandSyntaxException e) {
            return false;
        }
    }

    @Override
    public Collection<String> getExamples() {
        return type.getExamples();
    }
}
