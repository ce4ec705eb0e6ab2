/*
 * Looks up display text in Cobblemon's lang JSON, en_us or fr_fr depending on
 * LanguageUtil.isEnglish. Each dictionary is parsed lazily once and both are dropped when the
 * resource manager instance changes. species and move reduce a name to lowercase ASCII letters and
 * digits to build the key, and fall back to the name itself.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.Locale;
import java.util.Optional;

import net.velneza.VelneZaMod;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/** Runtime readers for Cobblemon's own locale catalogues. */
public final class PokeAdventureBattleText {
    /**
     * Held only for an identity comparison against the current manager.
     */
    private static Object resources;
    private static JsonObject french;
    private static JsonObject english;

    private PokeAdventureBattleText() {
    }

    public static String translated(String key, String fallback) {
        class_3300 manager = class_310.method_1551().method_1478();
        // A different manager object, for example after a resource reload, clears both cached
        // dictionaries so they are read again.
        if (resources != manager) {
            resources = manager;
            french = null;
            english = null;
        }
        boolean en = LanguageUtil.isEnglish();
        JsonObject dictionary = en ? english : french;
        // A missing file or a parse failure caches an empty object. The load is then not retried
        // until the manager changes, and every key returns its fallback.
        if (dictionary == null) {
            dictionary = new JsonObject();
            try {
                Optional<class_3298> resource = manager.method_14486(
                        class_2960.method_60655("cobblemon",
                                "lang/" + (en ? "en_us" : "fr_fr") + ".json"));
                if (resource.isPresent()) {
                    try (BufferedReader reader = resource.get().method_43039()) {
                        dictionary = JsonParser.parseReader(reader).getAsJsonObject();
                    }
                }
            } catch (Exception failure) {
                VelneZaMod.LOGGER.warn(
                        "[PokeAdventure] Local battle language unavailable", failure);
            }
            if (en) english = dictionary;
            else french = dictionary;
        }
        // Objects and arrays stored under a key are ignored in favour of the fallback. Number and
        // boolean values are returned as strings.
        return dictionary.has(key) && dictionary.get(key).isJsonPrimitive()
                ? dictionary.get(key).getAsString() : fallback;
    }

    public static String species(String name) {
        if (name == null || name.isBlank()) return "Pokémon";
        // For example, "Mr. Mime" becomes "mrmime". Non-ASCII letters are dropped too, so
        // "Flabébé" becomes "flabb".
        String id = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return translated("cobblemon.species." + id, name);
    }

    public static String move(String name) {
        if (name == null || name.isBlank()) return "";
        String id = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return translated("cobblemon.move." + id, name);
    }
}
