// Replacement for Brigadier's Suggestion (a library no registry serves here): one completion of the
// typed line, replacing the text from start to end, with an optional tooltip.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

public class Suggestion {
    private final int start;
    private final int end;
    private final String text;
    private final Message tooltip;

    public Suggestion(int start, int end, String text, Message tooltip) {
        this.start = start;
        this.end = end;
        this.text = text;
        this.tooltip = tooltip;
    }

    @Override
    public String toString() {
        // Prints only the text; Brigadier also prints range and tooltip.
        return text;
    }
}
