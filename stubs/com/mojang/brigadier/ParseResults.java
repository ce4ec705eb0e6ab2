// Replacement for Brigadier's ParseResults (a library no registry serves here): a typed line read
// against a dispatcher's tree, either ready to run or with the error that stopped it.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Brigadier's ParseResults instead holds a context builder, the reader and an error per node.
 */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final CommandSyntaxException exception;

    public ParseResults(CommandContext<S> context, CommandSyntaxException exception) {
        this.context = context;
        this.exception = exception;
    }

    /** The context to run; null when the line could not be read. */
    public CommandContext<S> getContext() {
        return context;
    }

    /** Why the line could not be read; null when it can run. */
    public CommandSyntaxException getException() {
        return exception;
    }
}
