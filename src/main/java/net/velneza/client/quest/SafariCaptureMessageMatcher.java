/*
 * Recognizes capture-related chat lines with regular expressions and pulls out the species and,
 * for announcements, the player name. Each entry point first turns non-breaking spaces into plain
 * ones and trims the line, then matches it. captureMessage tags each result with the format of the
 * pattern that matched. Every species passes through sanitizeSpecies, and a blank result becomes
 * null or the empty string.
 */
package net.velneza.client.quest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses chat lines that represent a successful Safari/wild capture.
 * The matchers cover English and French lines.
 */
public final class SafariCaptureMessageMatcher {
    public static final String FORMAT_ACADEMY = "academy";
    public static final String FORMAT_COBBLEMON = "cobblemon";

    public record CaptureMessage(String species, String format) {}
    public record ShinyAnnouncement(String species, String playerName) {}
    public record RadiantAnnouncement(String species, String playerName) {}

    private SafariCaptureMessageMatcher() {}

    /**
     * The lazy species group and the optional trailing [!.] keep final punctuation out of the
     * species, e.g. "You caught the wild Eevee off guard!" yields Eevee.
     */
    private static final Pattern HISTORICAL_CAPTURE = Pattern.compile(
            "^you\\s+caught\\s+the\\s+wild\\s+(.{1,96}?)\\s+off\\s+guard[!.]?$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    /**
     * E.g. "Steve_1 has caught a Pikachu!" gives player Steve_1 and species Pikachu, because the
     * optional article is consumed before the species group.
     */
    private static final Pattern CURRENT_CAPTURE = Pattern.compile(
            "^([A-Za-z0-9_]{1,16})\\s+has\\s+caught\\s+(?:an?\\s+)?(.{1,112}?)\\s*[!.]?$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    /**
     * Each alternative has its own species group, so a matching line sets either group 1 or group
     * 2.
     */
    private static final Pattern COBBLEMON_CAPTURE_EN = Pattern.compile(
            "^gotcha!\\s*(?:caught\\s+(?:the\\s+)?(.{1,112}?)|(.{1,112}?)\\s+was\\s+caught)\\s*[.!]?$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    /**
     * The French form accepts accented or plain e in each verb, plus an optional feminine e after
     * the past participle.
     */
    private static final Pattern COBBLEMON_CAPTURE_FR = Pattern.compile(
            "^et\\s+hop\\s*!\\s*(?:vous\\s+avez\\s+(?:attrap[eé]|captur[eé])\\s+(.{1,112}?)|"
                    + "(.{1,112}?)\\s+a\\s+[eé]t[eé]\\s+(?:attrap[eé]|captur[eé])e?)\\s*[.!]?$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    /**
     * Used with find, so the announcement may follow a prefix such as a server tag, but it must
     * end the line.
     */
    private static final Pattern SHINY_ANNOUNCEMENT = Pattern.compile(
            "\\b(?:the|a)\\s+shiny\\s+(.{1,96}?)\\s+(?:was|has\\s+been)\\s+captured\\s+by\\s+"
                    + "([A-Za-z0-9_]{1,16})\\s*[!.]?$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    private static final Pattern RADIANT_ANNOUNCEMENT = Pattern.compile(
            "\\b(?:the|a)\\s+radiant\\s+(.{1,96}?)\\s+(?:was|has\\s+been)\\s+captured\\s+by\\s+"
                    + "([A-Za-z0-9_]{1,16})\\s*[!.]?$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );

    // Full-party notice: the captured Pokémon is sent to the PC instead of the party.
    private static final Pattern PC_OVERFLOW_EN = Pattern.compile(
            "^your\\s+party\\s+was\\s+full!\\s+(.{1,112}?)\\s+has\\s+been\\s+added\\s+to\\s+.{1,112}?[.!]?$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    private static final Pattern PC_OVERFLOW_FR = Pattern.compile(
            "^votre\\s+[eé]quipe\\s+est\\s+pleine\\s*!\\s+(.{1,112}?)\\s+a\\s+[eé]t[eé]\\s+ajout[eé]e?\\s+[aà]\\s+.{1,112}?[.!]?$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );

    public static CaptureMessage captureMessage(
            String cleanMessage,
            String localPlayerName
    ) {
        if (cleanMessage == null) return null;
        String clean = normalizeSpaces(cleanMessage);

        // Checks run in a fixed order, and the first pattern that matches the whole line decides
        // the result.
        Matcher historical = HISTORICAL_CAPTURE.matcher(clean);
        if (historical.matches()) {
            return capture(historical.group(1), FORMAT_ACADEMY);
        }
        Matcher current = CURRENT_CAPTURE.matcher(clean);
        if (current.matches()) {
            // A line in this form about another player, or any such line when localPlayerName is
            // null, returns null without trying the Cobblemon patterns; names are compared
            // ignoring case.
            return localPlayerName != null
                    && current.group(1).equalsIgnoreCase(localPlayerName.trim())
                    ? capture(current.group(2), FORMAT_ACADEMY)
                    : null;
        }
        Matcher nativeLine;
        String species;
        for (Pattern pattern : new Pattern[] { COBBLEMON_CAPTURE_EN, COBBLEMON_CAPTURE_FR }) {
            nativeLine = pattern.matcher(clean);
            if (nativeLine.matches()) {
                // Group 1 holds the species for the "caught X" form, group 2 for the "X was
                // caught" form.
                species = nativeLine.group(1) != null ? nativeLine.group(1) : nativeLine.group(2);
                return capture(species, FORMAT_COBBLEMON);
            }
        }
        return null;
    }

    public static String capturedSpecies(
            String cleanMessage,
            String localPlayerName
    ) {
        CaptureMessage message = captureMessage(cleanMessage, localPlayerName);
        // The empty string means no capture was recognized.
        return message == null ? "" : message.species();
    }

    public static ShinyAnnouncement shinyAnnouncement(String cleanMessage) {
        if (cleanMessage == null) return null;
        Matcher matcher = SHINY_ANNOUNCEMENT.matcher(normalizeSpaces(cleanMessage));
        if (!matcher.find()) return null;
        String species = sanitizeSpecies(matcher.group(1));
        String player = matcher.group(2).trim();
        // A species made only of symbols sanitizes to blank and yields null.
        return species.isBlank() || player.isBlank()
                ? null
                : new ShinyAnnouncement(species, player);
    }

    public static RadiantAnnouncement radiantAnnouncement(String cleanMessage) {
        if (cleanMessage == null) return null;
        Matcher matcher = RADIANT_ANNOUNCEMENT.matcher(normalizeSpaces(cleanMessage));
        if (!matcher.find()) return null;
        String species = sanitizeSpecies(matcher.group(1));
        String player = matcher.group(2).trim();
        return species.isBlank() || player.isBlank()
                ? null
                : new RadiantAnnouncement(species, player);
    }

    /**
     * Extracts the species from a "team full -> sent to PC" capture message.
     * Returns an empty string when the message is not that notice.
     */
    public static String pcOverflowSpecies(String cleanMessage) {
        if (cleanMessage == null) return "";
        String clean = normalizeSpaces(cleanMessage);
        // English is tried before French, and each pattern must match the whole line, e.g. "Your
        // party was full! Pikachu has been added to PC." gives Pikachu.
        Matcher en = PC_OVERFLOW_EN.matcher(clean);
        if (en.matches()) return sanitizeSpecies(en.group(1));
        Matcher fr = PC_OVERFLOW_FR.matcher(clean);
        if (fr.matches()) return sanitizeSpecies(fr.group(1));
        return "";
    }

    private static CaptureMessage capture(String rawSpecies, String format) {
        String species = sanitizeSpecies(rawSpecies);
        return species.isBlank() ? null : new CaptureMessage(species, format);
    }

    private static String normalizeSpaces(String value) {
        // Only U+00A0 and U+202F are replaced; other spacing inside the line is handled by the \s+
        // in the patterns.
        return value.replace('\u00A0', ' ').replace('\u202F', ' ').trim();
    }

    private static String sanitizeSpecies(String value) {
        // Removes leading characters that are neither letters nor digits, e.g. "★ Pikachu "
        // becomes "Pikachu"; trailing symbols are kept.
        if (value == null) return "";
        return value.trim()
                .replaceFirst("^[^\\p{L}\\p{N}]+", "")
                .trim();
    }
}
