// Replacement for Brigadier's SuggestionsBuilder (a library no registry serves here): collects the
// completions of the word that starts at a position of the typed line.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final String remaining;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
        this.remaining = input.substring(start);
    }

    public int getStart() {
        return start;
    }

    public String getRemaining() {
        return remaining;
    }

    public String getRemainingLowerCase() {
        return remaining.toLowerCase(Locale.ROOT);
    }

    public SuggestionsBuilder suggest(String text) {
        return suggest(text, null);
    }

    public SuggestionsBuilder suggest(String text, Message tooltip) {
        if (!text.equals(remaining)) result.add(new Suggestion(start, input.length(), text, tooltip));
        return this;
    }

    /**
     * Skips a number equal to the typed text; Brigadier adds an IntegerSuggestion regardless.
     */
    public SuggestionsBuilder suggest(int value) {
        return suggest(Integer.toString(value));
    }

    public SuggestionsBuilder createOffset(int start) {
        return new SuggestionsBuilder(input, start);
    }

    public Suggestions build() {
        // Keeps call order and duplicates; Brigadier's Suggestions.create sorts and removes
        // duplicates.
        return new Suggestions(result);
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
