// Replacement for Brigadier's RootCommandNode (a library no registry serves here): the top of a
// dispatcher's tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) {
    }

    @Override
    public boolean isValidInput(String input) {
        return false;
    }

    @Override
    public Collection<String> getExamples() {
        return List.of();
    }
}
