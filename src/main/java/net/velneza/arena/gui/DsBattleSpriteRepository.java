/*
 * Finds Pokémon battle sprite textures in the mod's resources and caches the result by species,
 * side and shininess. find normalises the species with cleanSpecies, then tries a chain of
 * fallbacks through load, which decodes the PNG to read its size and frame count. Hits go to CACHE
 * and total misses to MISSING, so each key reaches the resource manager at most once until clear
 * runs. speciesName and moveName turn raw ids into display text through translation keys and fall
 * back to the raw text.
 */
package net.velneza.arena.gui;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1074;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

public final class DsBattleSpriteRepository {
    private static final Map<String, SpriteInfo> CACHE = new ConcurrentHashMap<>();
    /**
     * Remembers keys for which every fallback failed, so later lookups return null without
     * touching resources; the concurrent maps allow lookups from any thread.
     */
    private static final Map<String, Boolean> MISSING = new ConcurrentHashMap<>();
    private DsBattleSpriteRepository() {}

    public record SpriteInfo(class_2960 id, int width, int height, int totalFrames) {}

    public static SpriteInfo find(String species, String side, boolean shiny) {
        String clean = cleanSpecies(species);
        // Any side other than back or icon, null included, is treated as front.
        String requestedSide = switch (side == null ? "" : side.toLowerCase(java.util.Locale.ROOT)) {
            case "back" -> "back";
            case "icon" -> "icon";
            default -> "front";
        };
        String key = clean + "|" + requestedSide + "|" + shiny;
        SpriteInfo cached = CACHE.get(key);
        if (cached != null) return cached;
        if (MISSING.containsKey(key)) return null;
        String primaryFolder = requestedSide + (shiny ? "_shiny" : "");
        // For shiny front "charizard_2" the order is front_shiny/charizard_2,
        // front_shiny/charizard, front/charizard_2, front/charizard, then front/000.
        SpriteInfo found = load(primaryFolder, clean);
        // Fall back to the base species sprite when a form variant has none.
        if (found == null) {
            String base = clean.split("[_-]", 2)[0];
            if (!base.equals(clean)) found = load(primaryFolder, base);
        }
        if (found == null && shiny) {
            // Fall back to the non-shiny sprite of the same side.
            found = load(requestedSide, clean);
            if (found == null) found = load(requestedSide, clean.split("[_-]", 2)[0]);
        }
        if (found == null) found = load(requestedSide, "000");
        if (found == null) MISSING.put(key, Boolean.TRUE); else CACHE.put(key, found);
        return found;
    }

    /** Same lookup as {@link #find}, for exported sprite keys. */
    public static SpriteInfo findByKey(String spriteKey, String side, boolean shiny) {
        return find(spriteKey, side, shiny);
    }

    private static SpriteInfo load(String folder, String name) {
        class_2960 id = class_2960.method_60655("velneza", "textures/gui/arena/pokemon/" + folder + "/" + name + ".png");
        Optional<class_3298> resource = class_310.method_1551().method_1478().method_14486(id);
        if (resource.isEmpty()) return null;
        try (InputStream stream = resource.get().method_14482(); class_1011 image = class_1011.method_4309(stream)) {
            // Frames sit side by side, so a 256×64 image gives 4 frames; the height is floored at
            // 1 so the division cannot be by zero.
            int h = Math.max(1, image.method_4323());
            return new SpriteInfo(id, image.method_4307(), h, Math.max(1, image.method_4307() / h));
        } catch (Exception ignored) { return null; }
    }

    public static String speciesName(String species) {
        if (species == null || species.isBlank()) return "Pokémon";
        String clean = cleanSpecies(species);
        String key = "cobblemon.species." + clean;
        String translated = class_1074.method_4662(key, new Object[0]);
        if (!translated.equals(key)) return translated;
        // Without a translation, "mr_mime" becomes "Mr mime".
        return Character.toUpperCase(species.charAt(0)) + species.substring(1).replace('_', ' ');
    }

    public static String moveName(String move) {
        if (move == null || move.isBlank()) return "";
        // Non-alphanumerics are stripped for the key, so "Thunder Bolt" looks up
        // cobblemon.move.thunderbolt; a move without a translation keeps its original text.
        String clean = move.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
        String key = "cobblemon.move." + clean;
        String translated = class_1074.method_4662(key, new Object[0]);
        return translated.equals(key) ? move : translated;
    }

    private static String cleanSpecies(String s) {
        if (s == null) return "000";
        String raw = s.trim();
        // Drops a namespace prefix and everything after a comma, and the word shiny is removed
        // anywhere: "cobblemon:Pikachu, shiny" becomes "pikachu".
        int colon = raw.indexOf(':');
        if (colon >= 0 && colon + 1 < raw.length()) raw = raw.substring(colon + 1);
        int comma = raw.indexOf(',');
        if (comma >= 0) raw = raw.substring(0, comma);
        raw = raw.toLowerCase(java.util.Locale.ROOT).replace("shiny", "").replaceAll("[^a-z0-9_-]", "");
        // Keep a trailing numeric form suffix as name_N.
        java.util.regex.Matcher exportedForm = java.util.regex.Pattern.compile("^(.+?)[_-](\\d+)$").matcher(raw);
        if (exportedForm.matches()) {
            String base = exportedForm.group(1).replaceAll("[^a-z0-9]", "");
            return base + "_" + exportedForm.group(2);
        }
        raw = raw.replaceAll("[^a-z0-9]", "");
        return raw.isBlank() ? "000" : raw;
    }
    public static void clear() { CACHE.clear(); MISSING.clear(); }
}
