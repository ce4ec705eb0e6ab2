/*
 * Resolves a user reference to one community in three stages: a unique case-insensitive id, then a
 * unique tag, then a unique folded name. A stage with several matches falls through to the next,
 * and ambiguity is reported only when several names match.
 */
package net.velneza.community;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

import net.velneza.community.model.CommunityData;

/**
 * Resolves commands deterministically. A unique ID match wins first, then a unique tag, then a
 * unique name after case and Unicode-diacritic normalization, to avoid binding the wrong community.
 */
public final class CommunitySelectionResolver {
    public record Result(CommunityData community, boolean ambiguous) {}

    private CommunitySelectionResolver() {}

    public static Result resolve(List<CommunityData> communities, String reference) {
        String trimmed = reference == null ? "" : reference.trim();
        if (trimmed.isBlank()) return new Result(null, false);
        // Surrounding quotes are stripped, so "\"Les Étoiles\"" becomes Les Étoiles before
        // matching.
        String raw = trimmed.startsWith("\"") && trimmed.endsWith("\"") && trimmed.length() >= 2
                ? trimmed.substring(1, trimmed.length() - 1).trim()
                : trimmed;
        List<CommunityData> id = communities.stream().filter(c -> raw.equalsIgnoreCase(c.id)).toList();
        if (id.size() == 1) return new Result(id.getFirst(), false);

        List<CommunityData> tag = communities.stream()
                .filter(c -> c.tag != null && raw.equalsIgnoreCase(c.tag)).toList();
        if (tag.size() == 1) return new Result(tag.getFirst(), false);

        String wanted = fold(raw);
        List<CommunityData> names = communities.stream()
                .filter(c -> fold(c.name).equals(wanted)).toList();
        // No name match yields (null, false); two or more yield (null, true).
        return new Result(names.size() == 1 ? names.getFirst() : null, names.size() > 1);
    }

    static String fold(String value) {
        // NFD splits accented letters into base and mark, and the marks are removed, so "Étoile"
        // folds to "etoile".
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").strip().toLowerCase(Locale.ROOT);
    }
}
