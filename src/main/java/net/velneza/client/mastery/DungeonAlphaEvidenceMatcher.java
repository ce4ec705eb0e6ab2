/*
 * Pure string and number checks that tell whether the player is in a dungeon, whether an entity
 * carries alpha or boss markers, and which boss bar or defeat candidate a message refers to. All
 * text passes through fold first, which strips section-sign formatting codes and accents and
 * lowercases, so null or styled text compares safely. canonicalAspect builds on fold for aspect
 * ids and compact for name searches.
 */
package net.velneza.client.mastery;

import java.text.Normalizer;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public final class DungeonAlphaEvidenceMatcher {

    public record DefeatCandidate(
            String entityName, String speciesName, long observedAtMs) {}

    private DungeonAlphaEvidenceMatcher() {}

    public static boolean isDungeonContext(
            String dimension, String instanceType, boolean contextReady) {
        String dim = fold(dimension);
        // Any dimension id containing dungeon or donjon qualifies without needing contextReady.
        if (dim.equals("dungeons:dungeons")
                || dim.contains("dungeon")
                || dim.contains("donjon")) {
            return true;
        }
        // The instance type only counts once the context is ready.
        String type = fold(instanceType);
        return contextReady && (type.equals("dungeon") || type.equals("donjon"));
    }

    public static boolean hasAlphaAspect(Collection<String> aspects) {
        if (aspects == null) return false;
        // Matches plain alpha or any namespaced form, e.g. "Mod:Alpha" folds to mod:alpha.
        return aspects.stream()
                .map(DungeonAlphaEvidenceMatcher::canonicalAspect)
                .anyMatch(value -> value.equals("alpha")
                        || value.endsWith(":alpha"));
    }

    /**
     * An explicit boss aspect counts first; otherwise the display name is checked for a
     * boss or admin word.
     */
    public static boolean hasExplicitBossMarker(String displayName, Collection<String> aspects) {
        if (aspects != null && aspects.stream()
                .map(DungeonAlphaEvidenceMatcher::canonicalAspect)
                .anyMatch(value -> value.equals("boss")
                        || value.endsWith(":boss")
                        || value.equals("dungeon_boss")
                        || value.endsWith(":dungeon_boss")
                        || value.equals("admin_boss")
                        || value.endsWith(":admin_boss"))) {
            return true;
        }
        String name = fold(displayName);
        // The word boundaries keep bossy or administrator from matching, while boss, dungeon boss,
        // dungeon_boss, dungeon-boss and admin all do.
        return name.matches(".*\\b(?:dungeon[ _-]?)?boss\\b.*")
                || name.matches(".*\\b(?:dungeon[ _-]?)?admin\\b.*");
    }

    /**
     * Matches a boss bar by the entity or species name in its title. If the name is absent,
     * only a single eligible, recently attacked entity whose health ratio is close to the
     * bar progress is accepted.
     */
    public static boolean bossBarMatches(
            String barTitle,
            String entityName,
            String speciesName,
            float barProgress,
            float healthRatio,
            boolean singleEligibleCandidate,
            boolean recentlyAttacked) {
        boolean named = textMentionsPokemon(barTitle, entityName, speciesName);
        if (named) return true;
        if (!singleEligibleCandidate || !recentlyAttacked
                || !Float.isFinite(barProgress) || !Float.isFinite(healthRatio)) {
            return false;
        }
        // Fallback tolerance after clamping both values to 0..1: progress 0.50 against health 0.60
        // matches (difference 0.10), but 0.50 against 0.70 does not.
        return Math.abs(clamp01(barProgress) - clamp01(healthRatio)) <= 0.12F;
    }

    public static boolean textMentionsPokemon(String text, String entityName, String speciesName) {
        String source = compact(text);
        String entity = compact(entityName);
        String species = compact(speciesName);
        // Names shorter than three characters after compacting are ignored; compacting drops
        // spaces and punctuation, so "Mr. Mime" is searched as mrmime.
        return (entity.length() >= 3 && source.contains(entity))
                || (species.length() >= 3 && source.contains(species));
    }

    /**
     * Picks the last candidate named in the message within the correlation window; otherwise
     * the last candidate observed within 2.5 seconds, or -1.
     */
    public static int finalBossCandidate(
            List<DefeatCandidate> candidates,
            String message,
            long nowMs,
            long correlationMs) {
        if (candidates == null || candidates.isEmpty()) return -1;
        int recent = -1;
        int named = -1;
        for (int index = 0; index < candidates.size(); index++) {
            DefeatCandidate candidate = candidates.get(index);
            long age = nowMs - candidate.observedAtMs;
            // Skips future or out-of-window candidates; later indexes overwrite earlier ones, so
            // the last qualifying one wins. With a 5000 ms window at now 10000, a candidate seen
            // at 6000 (age 4000) can be named but not recent, while one at 8000 (age 2000) is
            // both.
            if (age < 0 || age > correlationMs) continue;
            if (age <= 2500L) recent = index;
            if (textMentionsPokemon(
                    message, candidate.entityName, candidate.speciesName)) {
                named = index;
            }
        }
        return named >= 0 ? named : recent;
    }

    public static String fold(String value) {
        if (value == null) return "";
        // Removes § codes for colours 0-9 and a-f and styles k-o and r; NFD then splits accented
        // letters so the mark removal leaves base letters, e.g. Évoli becomes evoli.
        String stripped = value.replaceAll("§[0-9A-FK-ORa-fk-or]", "");
        return Normalizer.normalize(stripped, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .trim()
                .toLowerCase(Locale.ROOT);
    }

    private static String canonicalAspect(String value) {
        // Hyphens and spaces become underscores, so "Dungeon Boss" and dungeon-boss both become
        // dungeon_boss.
        return fold(value).replace('-', '_').replace(' ', '_');
    }

    private static String compact(String value) {
        return fold(value).replaceAll("[^a-z0-9]", "");
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }
}
