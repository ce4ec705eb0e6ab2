/*
 * Recognises rank-kit use from a typed command or from an English or French chat confirmation, and
 * reduces both to one of six supported kit ids, or "" when nothing matches. Both paths go through
 * canonicalKit, which drops accents and case, strips disallowed characters, maps the
 * "brillantdaily" spelling and checks the supported set.
 */
package net.velneza.rankkits;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RankKitSignalParser {
  private static final Pattern COMMAND = Pattern.compile(
      "^(?:kit|kits)\\s+([a-z0-9_-]+)$", Pattern.CASE_INSENSITIVE);
  private static final Pattern ENGLISH = Pattern.compile(
      ".*\\byou\\s+(?:have\\s+)?(?:redeemed|claimed|received)\\s+(?:the\\s+)?kit\\s*[:=-]?\\s*([a-z0-9_-]+)\\s*[.!]?$",
      Pattern.CASE_INSENSITIVE);
  private static final Pattern FRENCH = Pattern.compile(
      ".*\\bvous\\s+(?:avez\\s+)?(?:recupere|reclame|utilise)\\s+(?:le\\s+)?kit\\s*[:=-]?\\s*([a-z0-9_-]+)\\s*[.!]?$",
      Pattern.CASE_INSENSITIVE);
  private static final Set<String> SUPPORTED = Set.of(
      "prismaticdaily", "stellardaily", "prismaticmonthly",
      "stellarmonthly", "brilliantdaily", "shiningdaily");

  private RankKitSignalParser() { }

  static String canonicalKit(String value) {
    // For example, "Stellar Daily!" becomes "stellardaily"; anything outside the supported set
    // yields "".
    String clean = fold(value).replaceAll("[^a-z0-9_-]", "");
    if ("brillantdaily".equals(clean)) clean = "brilliantdaily";
    return SUPPORTED.contains(clean) ? clean : "";
  }

  static String commandKit(String rawCommand) {
    String command = rawCommand == null ? "" : rawCommand.trim();
    // The leading slash is optional: "/kit stellardaily" and "kit stellardaily" both match.
    if (command.startsWith("/")) command = command.substring(1).trim();
    Matcher matcher = COMMAND.matcher(command);
    return matcher.matches() ? canonicalKit(matcher.group(1)) : "";
  }

  static String confirmationKit(String rawMessage) {
    // Colour codes are removed before folding, so "§aVous avez récupéré le kit X" becomes "vous
    // avez recupere le kit x", which the accent-free French pattern matches.
    String clean = fold(rawMessage == null ? "" : rawMessage.replaceAll("§[0-9A-FK-ORa-fk-or]", ""));
    for (Pattern pattern : new Pattern[] {ENGLISH, FRENCH}) {
      Matcher matcher = pattern.matcher(clean);
      if (matcher.matches()) return canonicalKit(matcher.group(1));
    }
    return "";
  }

  private static String fold(String value) {
    // NFKD splits accented letters into a base letter and combining marks, and the marks are then
    // removed.
    return Normalizer.normalize(String.valueOf(value), Normalizer.Form.NFKD)
        .replaceAll("\\p{M}+", "")
        .toLowerCase(Locale.ROOT)
        .trim();
  }
}
