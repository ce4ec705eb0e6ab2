package net.velneza.client.sign;

/**
 * Recognition of warp signs.
 *
 * A warp sign line is a token between literal {@code <w:} and {@code >}
 * delimiters. Pure text check: no styles.
 */
public final class WarpSigns {
    private WarpSigns() {
    }

    private static final String OPEN = "<w:";
    private static final char CLOSE = '>';
    public static final int MAX_TOKEN_LENGTH = 64;

    /**
     * Shortest accepted line is "<w:" plus one token char plus '>', i.e. 5 chars.
     */
    private static final int MIN_LENGTH = OPEN.length() + 2;

    /**
     * Returns the raw token of a warp sign {@code <w:...>}, or null when the line
     * is not a well-formed warp sign. Pure text check, no regex.
     */
    public static String tokenOf(String line) {
        if (line == null) return null;
        String s = line.trim();
        if (s.length() < MIN_LENGTH) return null;
        // The prefix ignores case, so "<W:x>" is accepted.
        if (!s.regionMatches(true, 0, OPEN, 0, OPEN.length())) return null;
        if (s.charAt(s.length() - 1) != CLOSE) return null;
        // Spaces inside the delimiters are trimmed, so "<w: home >" yields "home".
        String token = s.substring(OPEN.length(), s.length() - 1).trim();
        return isSafeToken(token) ? token : null;
    }

    /** First warp token on one of the four sign lines. */
    public static String tokenOf(String[] lines) {
        if (lines == null) return null;
        for (int i = 0; i < Math.min(4, lines.length); i++) {
            // The single-line form is checked first on each line. It accepts up to 64 chars, while
            // the marker parser also finds two-line warps.
            String legacy = tokenOf(lines[i]);
            if (legacy != null) return legacy;
            WarpSignMarkerParser.Marker marker = WarpSignMarkerParser.markerAt(lines, i);
            if (marker != null && marker.kind() == WarpSignMarkerParser.Kind.WARP) return marker.warpName();
        }
        return null;
    }

    /** Client-side display label for a warp sign line. */
    public static String labelOf(String line) {
        String token = tokenOf(line);
        return token == null ? null : "TP : " + capitalize(token);
    }

    /** Capitalizes a warp token's first letter for display. */
    public static String capitalize(String token) {
        if (token == null || token.isEmpty()) return token;
        char first = token.charAt(0);
        char upper = Character.toUpperCase(first);
        // Returns the same instance when the first char has no uppercase change.
        return upper == first ? token : upper + token.substring(1);
    }

    /**
     * Rejects empty or overlong tokens, control characters, the section sign,
     * any whitespace and the closing delimiter.
     */
    private static boolean isSafeToken(String token) {
        if (token == null || token.isEmpty() || token.length() > MAX_TOKEN_LENGTH) return false;
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if (c < 0x20 || c == 0x7F) return false; // ASCII controls
            if (c == '§' || Character.isWhitespace(c)) return false;
            if (c == CLOSE) return false;            // nested / malformed delimiter
        }
        return true;
    }
}
