// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2172 stands in for CommandSource: the suggestion helpers of commands.
package net.minecraft;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface class_2172 {
    /** Suggests the candidates that start with what is typed so far (case ignored). */
    static CompletableFuture<Suggestions> method_9265(Iterable<String> candidates, SuggestionsBuilder builder) {
        // Matches only from the start of a candidate, while Minecraft also matches after each
        // underscore in it.
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) if (candidate.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(candidate);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> method_9264(Stream<String> candidates, SuggestionsBuilder builder) {
        return method_9265(candidates::iterator, builder);
    }
}
