// Replacement for Brigadier's Suggestions (a library no registry serves here): the completions offered
// for a typed line.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }

    public List<Suggestion> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public static Suggestions empty() {
        return EMPTY;
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
