// Replacement for Brigadier's ArgumentType (a library no registry serves here): reads one argument's
// value from the typed line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

/**
 * Unlike Brigadier, this stub declares no listSuggestions.
 */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;

    default Collection<String> getExamples() {
        return List.of();
    }
}
