/*
 * Recognizes warp, library and community library markers within the first four sign lines.
 * parseCanonical matches one trimmed string against three anchored patterns. markerAt tries a line
 * alone, then joined with the following line. firstOf and allOf scan the lines through markerAt,
 * and allOf skips the continuation line of a two-line marker. Markers from markerAt carry their
 * start line and line count; parseCanonical leaves the start at -1.
 */
package net.velneza.client.sign;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure parser for warp and library sign markers.
 *
 * A marker can be written over two adjacent lines. The joined form must still
 * be exactly one canonical marker.
 */
public final class WarpSignMarkerParser {
    private WarpSignMarkerParser() {
    }

    /**
     * Name of 1 to 48 characters starting with a letter or digit, matched case-insensitively.
     */
    private static final Pattern WARP = Pattern.compile("(?i)^<w:([A-Za-z0-9][A-Za-z0-9_-]{0,47})>$");
    /**
     * Username of 1 to 16 word characters and a required row from 0 to 6.
     */
    private static final Pattern LIBRARY = Pattern.compile("(?i)^<wl:([A-Za-z0-9_]{1,16}):(0|[1-6])>$");
    /**
     * The tag is matched loosely here and checked strictly after normalization; the row is
     * optional and defaults to 0.
     */
    private static final Pattern COMMUNITY_LIBRARY = Pattern.compile("(?i)^<wlc:([^:<>\\s]{2,6})(?::(0|[1-6]))?>$");

    public enum Kind {
        WARP,
        LIBRARY,
        COMMUNITY_LIBRARY
    }

    public record Marker(
            Kind kind,
            String canonical,
            String warpName,
            String libraryUsername,
            String communityTag,
            int libraryRow,
            int startLine,
            int lineCount
    ) {
        private Marker withLocation(int line, int count) {
            return new Marker(kind, canonical, warpName, libraryUsername, communityTag, libraryRow, line, count);
        }
    }

    /** Returns null unless the complete canonical one-line marker is valid. */
    public static Marker parseCanonical(String raw) {
        String value = raw == null ? "" : raw.trim();
        Matcher warp = WARP.matcher(value);
        if (warp.matches()) {
            // Warp and library markers keep the trimmed input, with its case, as canonical text.
            return new Marker(Kind.WARP, value, warp.group(1), "", "", 0, -1, 1);
        }
        Matcher library = LIBRARY.matcher(value);
        if (library.matches()) {
            return new Marker(Kind.LIBRARY, value, "", library.group(1), "", Integer.parseInt(library.group(2)), -1, 1);
        }
        Matcher community = COMMUNITY_LIBRARY.matcher(value);
        if (community.matches()) {
            // NFKC folds compatibility forms such as fullwidth letters before the strict check,
            // and the canonical text is rebuilt, e.g. "<WLC:ab:3>" becomes "<wlc:AB:3>".
            String tag = Normalizer.normalize(community.group(1), Normalizer.Form.NFKC).trim().toUpperCase(Locale.ROOT);
            if (!tag.matches("[A-Z0-9]{2,6}")) return null;
            String row = community.group(2);
            return new Marker(Kind.COMMUNITY_LIBRARY, "<wlc:" + tag + (row == null ? "" : ":" + row) + ">", "", "", tag, row == null ? 0 : Integer.parseInt(row), -1, 1);
        }
        return null;
    }

    /**
     * Returns a marker only if a complete marker begins on {@code index}. A
     * continuation line is intentionally not valid by itself.
     */
    public static Marker markerAt(String[] lines, int index) {
        // Only indexes 0 to 3 count, even when more lines are passed.
        if (lines == null || index < 0 || index >= Math.min(4, lines.length)) return null;
        String first = clean(lines[index]);
        Marker single = parseCanonical(first);
        if (single != null) return single.withLocation(index, 1);
        // A join needs a following line within the first four and an opened, still unclosed
        // marker, e.g. "<w:spa" plus "wn>" parses as "<w:spawn>".
        if (index + 1 >= Math.min(4, lines.length) || !startsWithMarkerPrefix(first) || first.indexOf('>') >= 0) {
            return null;
        }
        String second = clean(lines[index + 1]);
        if (second.isEmpty()) return null;
        Marker joined = parseCanonical(first + second);
        return joined == null ? null : joined.withLocation(index, 2);
    }

    public static Marker firstOf(String[] lines) {
        if (lines == null) return null;
        for (int i = 0; i < Math.min(4, lines.length); i++) {
            Marker marker = markerAt(lines, i);
            if (marker != null) return marker;
        }
        return null;
    }

    public static List<Marker> allOf(String[] lines) {
        if (lines == null || lines.length == 0) return Collections.emptyList();
        List<Marker> markers = new ArrayList<>(2);
        for (int i = 0; i < Math.min(4, lines.length); i++) {
            Marker marker = markerAt(lines, i);
            if (marker == null) continue;
            markers.add(marker);
            // Skips a two-line marker's continuation line so it is not scanned as a new start.
            i += marker.lineCount() - 1;
        }
        return markers;
    }

    private static String clean(String line) {
        return line == null ? "" : line.trim();
    }

    private static boolean startsWithMarkerPrefix(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.startsWith("<w:") || lower.startsWith("<wl:") || lower.startsWith("<wlc:");
    }
}
