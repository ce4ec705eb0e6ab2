// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2522 stands in for StringNbtReader: parses SNBT text into a compound.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;

public final class class_2522 {
    private final String s;
    private int pos;

    private class_2522(String s) {
        this.s = s;
    }

    /** Parses a compound; malformed text throws IllegalArgumentException naming the position. */
    public static class_2487 method_10718(String snbt) throws CommandSyntaxException {
        class_2522 reader = new class_2522(snbt);
        class_2487 result = reader.compound();
        reader.skip();
        if (reader.pos != snbt.length()) throw reader.error("trailing data");
        return result;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("Invalid SNBT (" + what + ") at position " + pos + ": " + s);
    }

    private void skip() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private void expect(char c) {
        skip();
        if (pos >= s.length() || s.charAt(pos) != c) throw error("expected '" + c + "'");
        pos++;
    }

    private boolean peek(char c) {
        skip();
        return pos < s.length() && s.charAt(pos) == c;
    }

    private class_2487 compound() {
        class_2487 out = new class_2487();
        expect('{');
        if (peek('}')) {
            pos++;
            return out;
        }
        do {
            skip();
            String key = peek('"') || peek('\'') ? quoted() : unquoted();
            if (key.isEmpty()) throw error("expected key");
            expect(':');
            out.standinPut(key, value());
        } while (peek(',') && ++pos > 0);
        expect('}');
        return out;
    }

    private Object value() {
        skip();
        if (peek('{')) return compound();
        if (peek('[')) {
            pos++;
            // The B;, I; and L; prefixes are skipped, so a typed array comes back as a plain list,
            // where Minecraft builds a byte, int or long array.
            if (pos + 1 < s.length() && s.charAt(pos + 1) == ';' && "BIL".indexOf(s.charAt(pos)) >= 0) pos += 2;
            List<Object> list = new ArrayList<>();
            if (peek(']')) {
                pos++;
                return list;
            }
            do {
                list.add(value());
            } while (peek(',') && ++pos > 0);
            expect(']');
            return list;
        }
        if (peek('"') || peek('\'')) return quoted();
        String word = unquoted();
        if (word.isEmpty()) throw error("expected value");
        return literal(word);
    }

    private static Object literal(String w) {
        if (w.equals("true")) return (byte) 1;
        if (w.equals("false")) return (byte) 0;
        try {
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            String body = w.substring(0, w.length() - 1);
            switch (last) {
                case 'b': return Byte.parseByte(body);
                case 's': return Short.parseShort(body);
                case 'l': return Long.parseLong(body);
                case 'f': return Float.parseFloat(body);
                case 'd': return Double.parseDouble(body);
                default:
            }
            if (w.matches("[-+]?\\d+")) return Integer.parseInt(w);
            if (w.matches("[-+]?(\\d+\\.\\d*|\\.\\d+)([eE][-+]?\\d+)?")) return Double.parseDouble(w);
        } catch (NumberFormatException ignored) {
        }
        return w;
    }

    private String unquoted() {
        int start = pos;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            // Letters and digits from any script pass here, where Minecraft allows only ASCII ones
            // in unquoted text.
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+') pos++;
            else break;
        }
        return s.substring(start, pos);
    }

    private String quoted() {
        char q = s.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            // Any escaped character is kept as is; Minecraft rejects escapes other than a
            // backslash or a quote.
            if (c == '\\' && pos < s.length()) out.append(s.charAt(pos++));
            else if (c == q) return out.toString();
            else out.append(c);
        }
        throw error("unterminated string");
    }
}
