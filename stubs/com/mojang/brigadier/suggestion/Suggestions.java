// Replacement for Brigadier's Suggestions (a library no registry serves here): the completions offered
// for a typed line.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }

    public List<Suggestion> getList() {
        return list;
    }

    @Override
    public String toString() {
        // Prints the bare list; Brigadier's form includes the range.
        return list.toString();
    }
}
