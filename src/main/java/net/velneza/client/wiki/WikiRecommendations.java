/*
 * Scores an article for a context: 20 if featured, plus 8 for each article tag whose lower-cased
 * form is in contextTags. Featured with two matches gives 36. Context tags are not lower-cased,
 * and a repeated article tag counts each time.
 */
package net.velneza.client.wiki;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

public final class WikiRecommendations {
    private WikiRecommendations() {}

    public static int score(
            boolean featured,
            Collection<String> articleTags,
            Set<String> contextTags
    ) {
        int score = featured ? 20 : 0;
        if (articleTags == null || contextTags == null) {
            return score;
        }
        for (String raw : articleTags) {
            String tag = String.valueOf(raw).toLowerCase(Locale.ROOT);
            if (contextTags.contains(tag)) {
                score += 8;
            }
        }
        return score;
    }
}
