/*
 * Recognizes chat text that starts with a velneza or lqw login, register, auth or pass command,
 * and replaces its secret words with asterisks. isSensitivePublicMessage rejects text that starts
 * with a slash, while isSensitiveCommand accepts it with or without one. maskIfLoginCommand
 * chooses the first word to hide, and maskFromToken then rewrites the string.
 */
package net.velneza.util;

/**
 * Utility class to mask passwords in chat and commands before transmission.
 */
public class PasswordMasker {

    /**
     * Checks if the chat message is a sensitive public command.
     */
    public static boolean isSensitivePublicMessage(String content) {
        if (content == null || content.isBlank())
            return false;
        String lower = content.trim().toLowerCase();
        // Don't process or mask local chat commands here.
        if (lower.startsWith("/"))
            return false;

        // These are prefix checks, so longer words such as "velneza password" or "lqw authorize"
        // also count as sensitive.
        return lower.startsWith("velneza login") ||
                lower.startsWith("velneza admin login") ||
                lower.startsWith("velneza register") ||
                lower.startsWith("velneza auth") ||
                lower.startsWith("velneza pass") ||
                lower.startsWith("lqw login") ||
                lower.startsWith("lqw admin login") ||
                lower.startsWith("lqw auth") ||
                lower.startsWith("lqw register") ||
                lower.startsWith("lqw pass");
    }

    /**
     * Uses the same prefix list as isSensitivePublicMessage, but a leading slash and any spaces
     * after it are stripped first, so "/ lqw login x" matches.
     */
    public static boolean isSensitiveCommand(String text) {
        if (text == null || text.isBlank())
            return false;
        String lower = text.trim().toLowerCase();

        // Strip leading slash for checking
        String raw = lower.startsWith("/") ? lower.substring(1).trim() : lower;

        return raw.startsWith("velneza login") ||
                raw.startsWith("velneza admin login") ||
                raw.startsWith("velneza register") ||
                raw.startsWith("velneza auth") ||
                raw.startsWith("velneza pass") ||
                raw.startsWith("lqw login") ||
                raw.startsWith("lqw admin login") ||
                raw.startsWith("lqw auth") ||
                raw.startsWith("lqw register") ||
                raw.startsWith("lqw pass");
    }

    /**
     * Masks a complete command string if it's a sensitive command.
     */
    public static String maskIfLoginCommand(String text) {
        if (text == null || text.isBlank())
            return text;

        boolean hasSlash = text.startsWith("/");
        String raw = hasSlash ? text.substring(1) : text;
        String trimmedRaw = raw.trim();
        String lowerRaw = trimmedRaw.toLowerCase();

        // One-based index of the first word to mask. The admin form has one extra word before the
        // secret, and -1 means no prefix matched, so the text comes back unchanged.
        int maskStartToken = -1;
        if (lowerRaw.startsWith("velneza admin login") || lowerRaw.startsWith("lqw admin login")) {
            maskStartToken = 4;
        } else if (lowerRaw.startsWith("velneza login") || lowerRaw.startsWith("lqw login")) {
            maskStartToken = 3;
        } else if (lowerRaw.startsWith("velneza register") || lowerRaw.startsWith("lqw register")) {
            maskStartToken = 3;
        } else if (lowerRaw.startsWith("velneza pass") || lowerRaw.startsWith("lqw pass")) {
            maskStartToken = 3;
        } else if (lowerRaw.startsWith("velneza auth") || lowerRaw.startsWith("lqw auth")) {
            maskStartToken = 3;
        }

        if (maskStartToken == -1)
            return text;

        // Masking works on the original text, so a slash stuck to the first word stays part of
        // that word: "/lqw login bob pw" becomes "/lqw login *** **".
        return maskFromToken(text, maskStartToken);
    }

    /**
     * Copies the string one character at a time and keeps every whitespace character, so length
     * and spacing are preserved. Each non-whitespace character of word number targetTokenOneBased
     * and of every later word becomes an asterisk.
     */
    private static String maskFromToken(String original, int targetTokenOneBased) {
        StringBuilder sb = new StringBuilder();
        int tokenIndex = 0;
        boolean inToken = false;

        for (int i = 0; i < original.length(); i++) {
            char c = original.charAt(i);
            if (Character.isWhitespace(c)) {
                inToken = false;
                sb.append(c);
            } else {
                if (!inToken) {
                    inToken = true;
                    tokenIndex++;
                }
                if (tokenIndex >= targetTokenOneBased) {
                    sb.append('*');
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
