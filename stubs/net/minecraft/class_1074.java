// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1074 stands in for I18n: translates keys with the loaded language, the en_us.json language files
// (assets/<namespace>/lang/en_us.json) the stand-in game loads at start from the resource manager; a key
// with no text translates to itself. Translatable texts (class_5250) translate with it too.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class class_1074 {
    /**
     * Only en_us texts fill this map, whatever language the options choose; the game also loads
     * the selected language over en_us.
     */
    private static final Map<String, String> LANGUAGE = new HashMap<>();
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    /** Loads every namespace's lang/en_us.json, as the game loads its language. */
    public static void standinLoad(class_3300 resources) {
        for (class_3298 file : resources.method_14488("lang", id -> id.method_12832().equals("lang/en_us.json")).values()) {
            try (Reader in = file.method_43039()) {
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                    LANGUAGE.put(entry.getKey(), entry.getValue().getAsString());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static String method_4662(String key, Object... args) {
        try {
            return String.format(LANGUAGE.getOrDefault(key, key), args);
        } catch (IllegalFormatException e) {
            return "Format error: " + LANGUAGE.getOrDefault(key, key);
        }
    }

    public static boolean method_4663(String key) {
        return LANGUAGE.containsKey(key);
    }

    /**
     * A translatable text's string, as the game builds it: the key's text (the key itself when it has none)
     * with %s and %1$s replaced by the arguments (a text by its string) and %% by %; an unusable
     * pattern or a missing argument leaves the text as it is.
     */
    static String standinTranslate(String key, Object[] args) {
        String template = LANGUAGE.getOrDefault(key, key);
        Matcher m = ARG.matcher(template);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String arg = "%";
            if (!m.group(2).equals("%")) {
                int index = m.group(1) == null ? next++ : Integer.parseInt(m.group(1)) - 1;
                if (!m.group(2).equals("s") || index < 0 || index >= args.length) return template;
                arg = args[index] instanceof class_2561 text ? text.getString() : String.valueOf(args[index]);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(arg));
        }
        return m.appendTail(out).toString();
    }
}
