/*
 * Extracts the player name from a chat line, in English or French, announcing that a stake was
 * found in a dungeon. The text is first folded (formatting codes and accents removed, lowercased)
 * and then matched against one pattern. signature prefixes a found name into a key, and both
 * methods return "" when nothing matches.
 */
package net.velneza.client.quest;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DungeonStakeSignalMatcher {
    /**
     * A "dungeon"/"donjon" word must appear no more than 48 characters before the phrase. The name
     * is 1 to 16 of a-z, 0-9 and _, followed by a space, "!", "." or the end, e.g. "Dungeon: A
     * stake has been found by Steve!" gives "steve".
     */
    private static final Pattern SIGNAL = Pattern.compile(
            ".*\\b(?:dungeons?|donjons?)\\b.{0,48}?(?:a\\s+stake\\s+has\\s+been\\s+found\\s+by|(?:un|une)\\s+stake\\s+(?:a\\s+ete|vient\\s+d.?etre)\\s+trouvee?\\s+par)\\s+([a-z0-9_]{1,16})(?:\\s|[!.]|$).*",
            Pattern.CASE_INSENSITIVE);

    private DungeonStakeSignalMatcher() {
    }

    public static String playerName(String raw) {
        String folded = fold(raw);
        Matcher matcher = SIGNAL.matcher(folded);
        return matcher.matches() ? matcher.group(1) : "";
    }

    static String signature(String raw) {
        String player = playerName(raw);
        return player.isBlank() ? "" : "dungeon_stake:" + player.toLowerCase(Locale.ROOT);
    }

    private static String fold(String value) {
        // NFKD splits accented letters so that removing \p{M} turns "été" into "ete", matching the
        // pattern's unaccented words; null becomes "".
        return Normalizer.normalize(String.valueOf(value == null ? "" : value), Normalizer.Form.NFKD)
                .replaceAll("§[0-9A-FK-ORa-fk-or]", "")
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .trim();
    }
}
