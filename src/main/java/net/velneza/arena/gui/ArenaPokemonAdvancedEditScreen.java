/*
 * Edits the competitive fields of one NpcPokemonConfig on two pages: identity (form, aspects,
 * nature, ability, gender, tera type, happiness, shiny) and per-stat IVs and EVs. Each init
 * rebuilds the widgets of the current page from the config, and save writes that page's text back
 * with clamping. So save runs before every rebuild (page flip, shiny toggle) and on close, and any
 * edit is kept when leaving or switching pages.
 */
package net.velneza.arena.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.arena.StructureEditMode;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Advanced competitive Pokémon form with explicitly bounded values.
 */
@Environment(EnvType.CLIENT) public final class ArenaPokemonAdvancedEditScreen extends class_437 {
    private static final int W = 420, H = 300;
    private final class_437 parent; private final NpcBattleEngine.NpcPokemonConfig pokemon;
    /**
     * page is 0 for identity and 1 for IV/EV; widgets of the other page may still exist, but save
     * reads only the current page's.
     */
    private int page; private final List<class_342> fields = new ArrayList<>();
    private class_342 form, aspects, nature, ability, gender, tera, happiness;
    private final class_342[] iv = new class_342[6], ev = new class_342[6];
    private static final String[] STATS = { "HP", "Atk", "Def", "SpA", "SpD", "Spe" };
    private static final String[] KEYS = { "hp", "atk", "def", "spa", "spd", "spe" };

    /**
     * Replaces null aspect, IV and EV collections on the passed config itself, so init and save
     * can read and write them without null checks.
     */
    public ArenaPokemonAdvancedEditScreen(class_437 parent, NpcBattleEngine.NpcPokemonConfig pokemon) {
        super(class_2561.method_43470("Pokémon Competitive Editor")); this.parent = parent; this.pokemon = pokemon;
        if (pokemon.aspects == null) pokemon.aspects = new ArrayList<>();
        if (pokemon.ivs == null) pokemon.ivs = new HashMap<>();
        if (pokemon.evs == null) pokemon.evs = new HashMap<>();
    }

    @Override protected void method_25426() {
        method_37067(); fields.clear(); int px = field_22789 / 2 - W / 2, py = field_22790 / 2 - H / 2;
        boolean en = LanguageUtil.isEnglish();
        method_37063(new ArenaModernButton(px + 20, py + 261, 92, 22, class_2561.method_43470(en ? "Back" : "Retour"), b -> method_25419()));
        // save must run before page flips, because it picks which fields to read by page; flipping
        // first would read the other page's widgets.
        method_37063(new ArenaModernButton(px + 122, py + 261, 176, 22, class_2561.method_43470(page == 0 ? en ? "IV / EV →" : "IV / EV →" : en ? "← Identity" : "← Identité"), b -> { save(); page = 1 - page; method_25426(); }));
        method_37063(new ArenaModernButton(px + 308, py + 261, 92, 22, class_2561.method_43470(en ? "Apply" : "Appliquer"), b -> method_25419()));
        if (page == 0) {
            form = addField(px + 178, py + 48, value(pokemon.formId), 190); aspects = addField(px + 178, py + 76, String.join(", ", pokemon.aspects), 190);
            nature = addField(px + 178, py + 104, value(pokemon.nature), 190); ability = addField(px + 178, py + 132, value(pokemon.ability), 190);
            gender = addField(px + 178, py + 160, value(pokemon.gender), 80); tera = addField(px + 178, py + 188, value(pokemon.teraType), 120);
            happiness = addField(px + 178, py + 216, String.valueOf(pokemon.happiness), 80);
            // Saving first keeps typed edits, since the rebuild refills every field from the
            // config.
            method_37063(new ArenaModernButton(px + 274, py + 160, 94, 20, class_2561.method_43470((en ? "Shiny: " : "Shiny : ") + (pokemon.shiny ? "ON" : "OFF")), b -> { save(); pokemon.shiny = !pokemon.shiny; method_25426(); }));
        } else {
            // Stats fill two columns of three: i / 3 picks the column and i % 3 the row, so i = 4
            // (SpD) lands at px + 284, py + 116. Missing IVs show 31 and missing EVs show 0.
            for (int i = 0; i < 6; i++) { int column = i / 3, row = i % 3, x = px + 82 + column * 202, y = py + 62 + row * 54;
                iv[i] = addField(x, y, String.valueOf(stat(pokemon.ivs, KEYS[i], 31)), 54); ev[i] = addField(x + 64, y, String.valueOf(stat(pokemon.evs, KEYS[i], 0)), 54); }
            // These buttons change only the text; the values reach the config on the next save.
            method_37063(new ArenaModernButton(px + 76, py + 224, 126, 20, class_2561.method_43470(en ? "Perfect IVs" : "IV parfaits"), b -> { for (class_342 field : iv) field.method_1852("31"); }));
            method_37063(new ArenaModernButton(px + 218, py + 224, 126, 20, class_2561.method_43470(en ? "Clear EVs" : "Effacer EV"), b -> { for (class_342 field : ev) field.method_1852("0"); }));
        }
    }
    private class_342 addField(int x, int y, String value, int width) { class_342 field = new class_342(field_22793, x, y, width, 20, class_2561.method_43473()); field.method_1880(220); field.method_1852(value); fields.add(field); method_37063(field); return field; }
    private void save() {
        if (page == 0 && form != null) {
            // Aspects are split on commas, cleaned, emptied entries dropped, duplicates removed
            // and capped at 16: "Alolan, alolan ,x!" becomes alolan and x.
            pokemon.formId = cleanId(form.method_1882()); pokemon.aspects = java.util.Arrays.stream(aspects.method_1882().split(",")).map(ArenaPokemonAdvancedEditScreen::cleanId).filter(v -> !v.isEmpty()).distinct().limit(16).toList();
            // Gender keeps only the letters M, F and N, then the first one: "female" becomes
            // FEMALE, then FM, then F. Happiness outside 0 to 255 is clamped, and text that is not
            // a number gives 255.
            pokemon.nature = cleanId(nature.method_1882()); pokemon.ability = cleanId(ability.method_1882()); pokemon.gender = gender.method_1882().trim().toUpperCase(java.util.Locale.ROOT).replaceAll("[^MFN]", ""); if (pokemon.gender.length() > 1) pokemon.gender = pokemon.gender.substring(0, 1); pokemon.teraType = cleanId(tera.method_1882()); pokemon.happiness = bounded(happiness.method_1882(), 0, 255, 255);
        } else if (page == 1 && iv[0] != null) {
            // IVs clamp to 0 to 31 (31 if unreadable), EVs to 0 to 252 (0 if unreadable), and a
            // running total caps EVs at 510. Requests of 252 for the first three stats give 252,
            // 252, then min(252, 510 - 504) = 6, and 0 for the rest.
            int total = 0; for (int i = 0; i < 6; i++) { pokemon.ivs.put(KEYS[i], bounded(iv[i].method_1882(), 0, 31, 31)); int requested = bounded(ev[i].method_1882(), 0, 252, 0); int allowed = Math.min(requested, Math.max(0, 510 - total)); pokemon.evs.put(KEYS[i], allowed); total += allowed; }
        }
    }
    /**
     * Looks up the short key, then the older long name, then the fallback; hp and def have no
     * older name, so they are looked up under one key.
     */
    private static int stat(Map<String, Integer> map, String key, int fallback) { String legacy = switch(key) { case "atk" -> "attack"; case "spa" -> "spatk"; case "spd" -> "spdef"; case "spe" -> "speed"; default -> key; }; return map.getOrDefault(key, map.getOrDefault(legacy, fallback)); }
    /**
     * Clamps the parsed integer into min to max, so "300" in 0 to 255 gives 255 and "-5" gives 0;
     * text that cannot be parsed returns the fallback.
     */
    private static int bounded(String value, int min, int max, int fallback) { try { return Math.max(min, Math.min(max, Integer.parseInt(value.trim()))); } catch (Exception ignored) { return fallback; } }
    /**
     * Lowercases and keeps only a-z, digits, colon, underscore and hyphen, so "Solar Power"
     * becomes solarpower; null becomes empty.
     */
    private static String cleanId(String value) { return value(value).toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9:_-]", ""); } private static String value(String value) { return value == null ? "" : value; }
    /**
     * Outside structure edit mode, with a parent present, the parent is drawn behind with the
     * mouse at -999, -999 so its coordinate hover tests don't match; a translucent dark fill then
     * covers it. Labels start 6 below the matching field rows, which are 28 apart.
     */
    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { if (parent != null && !StructureEditMode.isActive()) parent.method_25394(context, -999, -999, delta); else super.method_25420(context, mouseX, mouseY, delta); context.method_25294(0, 0, field_22789, field_22790, 0x78000000); int px = field_22789 / 2 - W / 2, py = field_22790 / 2 - H / 2; LeagueUI.panel(context, px, py, W, H, 1F); boolean en = LanguageUtil.isEnglish(); context.method_25303(field_22793, en ? "COMPETITIVE POKÉMON" : "POKÉMON COMPÉTITIF", px + 20, py + 19, 0xFFFFD166);
        if (page == 0) { String[] labels = en ? new String[]{"Form ID", "Aspects", "Nature", "Ability", "Gender", "Tera type", "Happiness"} : new String[]{"ID de forme", "Aspects", "Nature", "Talent", "Genre", "Type Téra", "Bonheur"}; for (int i = 0; i < labels.length; i++) context.method_51433(field_22793, labels[i] + " :", px + 28, py + 54 + i * 28, 0xFFF2F2F2, false); }
        else { context.method_51433(field_22793, en ? "Stats are clamped to 31 IV, 252 EV/stat and 510 EV total." : "Bornes : 31 IV, 252 EV/stat et 510 EV au total.", px + 28, py + 39, 0xFF9CDFFF, false); for (int i = 0; i < 6; i++) { int column = i / 3, row = i % 3, x = px + 28 + column * 202, y = py + 68 + row * 54; context.method_51433(field_22793, STATS[i], x, y, 0xFFF2F2F2, false); context.method_51433(field_22793, "IV", x + 55, y - 15, 0xFF9CDFFF, false); context.method_51433(field_22793, "EV", x + 119, y - 15, 0xFFFFD166, false); } } super.method_25394(context, mouseX, mouseY, delta); }
    // Empty: the render draws the parent or the background itself, first, so the base render draws none over the panel.
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
    @Override public boolean method_25421() { return false; }
    /**
     * Both Back and Apply end here, so either one saves the current page before showing parent.
     */
    @Override public void method_25419() { save(); class_310.method_1551().method_1507(parent); }
}
