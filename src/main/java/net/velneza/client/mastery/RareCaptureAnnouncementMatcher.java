/*
 * Turns English or French chat announcements of a rare capture into an Announcement, or null.
 * parse cleans the line, tries the English pattern and then the French one, peels leading
 * qualifier words into rarity labels and a shiny flag, and checks what remains as a species name.
 * forPlayer keeps only results that name the given player.
 */
package net.velneza.client.mastery;

import java.text.Normalizer;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure bounded language parser for server-authored rare-capture announcements. */
public final class RareCaptureAnnouncementMatcher {
    private static final String PREFIX = "^(?:\\[(?:CSA|Safari|Cobblemon Spawn Alerts)\\]\\s*)?";
    /**
     * Group 1 is the lazily matched body of qualifiers plus species, and group 2 is the player
     * name. The whole cleaned line must match.
     */
    private static final Pattern EN = Pattern.compile(PREFIX
            + "(?:the|an?)\\s+(.{1,160}?)\\s+(?:was|has\\s+been)\\s+captured\\s+by\\s+([A-Za-z0-9_]{1,16})\\s*[!.]?$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern FR = Pattern.compile(PREFIX
            + "(?:(?:le|la|un|une)\\s+|l['’])(.{1,160}?)\\s+(?:a\\s+[ée]t[ée]|est)\\s+captur[ée]e?\\s+par\\s+([A-Za-z0-9_]{1,16})\\s*[!.]?$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern QUALIFIER = Pattern.compile(
            "^(ultra[ -]?(?:beast|chim[eè]re)|legendary|l[ée]gendaire|mythical|mythic|mythique|fabuleux"
                    + "|paradox(?:e)?|shiny|chromatique|pok[eé]mon|hidden ability|talent cach[ée])\\s+",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    public record Announcement(String species, String playerName, Set<String> labels, boolean shiny) {}

    private RareCaptureAnnouncementMatcher() {}

    /**
     * Null unless parsing succeeds and the announced player equals the trimmed local name,
     * ignoring case.
     */
    public static Announcement forPlayer(String message, String localPlayerName) {
        Announcement result = parse(message);
        return result != null && localPlayerName != null && result.playerName.equalsIgnoreCase(localPlayerName.trim())
                ? result : null;
    }

    public static Announcement parse(String message) {
        // Input that is null, longer than 384 chars or spread over several lines is rejected
        // before any regex runs.
        if (message == null || message.length() > 384 || message.contains("\n") || message.contains("\r")) return null;
        // Strips section-sign formatting codes and turns no-break spaces into plain spaces, so the
        // \s tokens in the patterns match them.
        String clean = message.replaceAll("§[0-9A-FK-ORa-fk-or]", "")
                .replace('\u00A0', ' ').replace('\u202F', ' ').trim();
        Matcher match = EN.matcher(clean);
        if (!match.matches()) {
            match = FR.matcher(clean);
            if (!match.matches()) return null;
        }
        String body = match.group(1).trim();
        Set<String> labels = new LinkedHashSet<>();
        boolean shiny = false;
        // Peels at most eight qualifiers. For example, the body "Ultra-Beast Shiny Abc" gives the
        // label ultra_beast, then the shiny flag, and leaves "Abc".
        for (int i = 0; i < 8; i++) {
            Matcher qualifier = QUALIFIER.matcher(body);
            if (!qualifier.find()) break;
            // Accents, case, spaces and hyphens are folded away, so "Légendaire" becomes
            // "legendaire". Qualifiers without a label, such as "pokemon", are dropped without a
            // trace.
            String word = Normalizer.normalize(qualifier.group(1), Normalizer.Form.NFD)
                    .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).replaceAll("[ -]", "");
            switch (word) {
                case "legendary", "legendaire" -> labels.add("legendary");
                case "mythical", "mythic", "mythique", "fabuleux" -> labels.add("mythical");
                case "ultrabeast", "ultrachimere" -> labels.add("ultra_beast");
                case "paradox", "paradoxe" -> labels.add("paradox");
                case "shiny", "chromatique" -> shiny = true;
                default -> {}
            }
            body = body.substring(qualifier.end()).trim();
        }
        // At least one label is required, so an announcement that is only shiny yields null.
        if (labels.isEmpty() || body.isBlank() || body.length() > 96
                || !body.matches("[\\p{L}\\p{N}][\\p{L}\\p{N} ._:'’()♀♂-]*")) return null;
        String species = RarePokemonClassifier.normalizeSpecies(body);
        if (species.length() < 2) return null;
        return new Announcement(species, match.group(2), Set.copyOf(labels), shiny);
    }
}
