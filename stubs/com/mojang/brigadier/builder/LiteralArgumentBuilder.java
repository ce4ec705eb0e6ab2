// Replacement for Brigadier's LiteralArgumentBuilder (a library no registry serves here): describes a
// fixed word of a command.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    /**
     * Builds with no redirect or fork and offers no getLiteral, unlike Brigadier.
     */
    @Override
    public LiteralCommandNode<S> build() {
        LiteralCommandNode<S> node = new LiteralCommandNode<>(literal, getCommand(), getRequirement());
        for (CommandNode<S> argument : getArguments()) node.addChild(argument);
        return node;
    }
}
