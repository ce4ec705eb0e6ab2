/*
 * Draws showcase slots (filled, empty and locked, in rectangular and round forms) and builds their
 * tooltips, preview screens and display objects from loosely typed JSON values. Section strings go
 * through ShowcaseData.canonicalSection before any section is compared. The filled-slot renderers
 * first try renderVisualIcon and fall back to a per-section glyph when it draws nothing. All JSON
 * reads go through the lenient string/integer/bool/array/object helpers at the end, which try
 * several key spellings in order and return a default instead of throwing.
 */
package net.velneza.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.velneza.client.carddex.CardDexPreviewRenderer;
import net.velneza.client.gui.PokemonTeamView;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.dressing.data.DressingCategory;
import net.velneza.dressing.data.DressingItem;
import net.velneza.dressing.gui.DressingScreen;
import net.velneza.dressing.gui.TrainerSpritePreviewScreen;
import net.velneza.ranks.WarpLibraryScreen;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7923;

final class ShowcaseUi {
    /**
     * The private constructor allows no instances, so every member is used statically.
     */
    private ShowcaseUi() {}

    /**
     * Filled, empty and round slots share one base/hover colour pair, and locked slots use their
     * own pair, so a hovered slot of any kind stands out the same way.
     */
    private static final int C_SLOT_BG = 0xFF101928;
    private static final int C_SLOT_HOVER = 0xFF182338;
    private static final int C_SLOT_BORDER = 0x4038BDF8;
    private static final int C_ACCENT = 0xFF38BDF8;
    private static final int C_GOLD = 0xFFFFB830;
    private static final int C_LOCKED_BG = 0xF00A0E18;
    private static final int C_LOCKED_BORDER = 0xFF1E293B;

    /**
     * The en flag picks English text and otherwise French. "library" has the same text in both
     * languages. An unknown section returns the raw argument as given, not its canonical form.
     */
    static String sectionName(String section, boolean en) {
        return switch (ShowcaseData.canonicalSection(section)) {
            case "trainer_sprite" -> en ? "Trainer sprites" : "Sprites de dresseur";
            case "battle_music" -> en ? "Battle music" : "Musiques de combat";
            case "cosmetic" -> en ? "Cosmetics" : "Cosmétiques";
            case "pokemon" -> en ? "Pokémon team" : "Équipe Pokémon";
            case "card" -> en ? "Obtained cards" : "Cartes obtenues";
            case "warp" -> en ? "Favorite warps" : "Warps favoris";
            case "library" -> "Warp Library";
            default -> section;
        };
    }

    /**
     * These glyphs are drawn only when a slot has no visual icon. Any section outside the known
     * set gets the diamond.
     */
    static String sectionIcon(String section) {
        return switch (ShowcaseData.canonicalSection(section)) {
            case "trainer_sprite" -> "웃";
            case "battle_music" -> "♪";
            case "cosmetic" -> "✦";
            case "pokemon" -> "◉";
            case "card" -> "★";
            case "warp" -> "⌖";
            case "library" -> "▦";
            default -> "◆";
        };
    }

    /**
     * An editable slot shows "+" and "Choose", and a read-only one shows a dash and "Empty". The
     * caption is drawn only when h is at least 34, so short slots show just the glyph. The slot
     * number is 1-based: index 0 prints "1".
     */
    static void renderEmpty(class_332 ctx, class_327 tr, int x, int y, int w, int h, int index, boolean hover, boolean editable, boolean en) {
        int bg = hover ? C_SLOT_HOVER : C_SLOT_BG;
        int border = hover ? C_ACCENT : C_SLOT_BORDER;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, bg, border, 1);
        ctx.method_25300(tr, editable ? "+" : "—", x + w / 2, y + h / 2 - 6, editable ? C_ACCENT : 0xFF64748B);
        if (h >= 34) ctx.method_25300(tr, editable ? (en ? "Choose" : "Choisir") : (en ? "Empty" : "Vide"), x + w / 2, y + h - 11, 0xFF64748B);
        ctx.method_51433(tr, Integer.toString(index + 1), x + 5, y + 4, 0xFF64748B, false);
    }

    static void renderLocked(class_332 ctx, class_327 tr, int x, int y, int w, int h, int index, int unlockTier, boolean hover, boolean en) {
        int bg = hover ? 0xFF141C2B : C_LOCKED_BG;
        int border = hover ? 0x8038BDF8 : C_LOCKED_BORDER;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, bg, border, 1);
        // The lock glyph's offset is max(6, h/2 - 12), which keeps it off the top edge in short
        // slots; for example, h=20 gives -2, which becomes 6.
        ctx.method_25300(tr, "🔒", x + w / 2, y + Math.max(6, h / 2 - 12), 0xFF8B96A9);
        String grade = (en ? "Grade " : "Palier ") + gradeRoman(unlockTier);
        // The grade label is passed through tr.method_27523 with a width of max(20, w - 8), so a
        // very narrow slot still gets at least 20 units.
        ctx.method_25300(tr, tr.method_27523(grade, Math.max(20, w - 8)), x + w / 2, y + h - 11, C_GOLD);
        ctx.method_51433(tr, Integer.toString(index + 1), x + 5, y + 4, 0xFF475569, false);
    }

    static void renderRoundEmpty(class_332 ctx, class_327 tr, int x, int y, int size, int index, boolean hover, boolean editable) {
        int fill = hover ? C_SLOT_HOVER : C_SLOT_BG;
        int border = hover ? C_ACCENT : C_SLOT_BORDER;
        // The corner radius is half the size, with a minimum of 4, so the shape is the round
        // counterpart of renderEmpty.
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, size, size, Math.max(4, size / 2), fill, border, 1);
        ctx.method_25300(tr, editable ? "+" : "—", x + size / 2, y + size / 2 - 4, editable ? C_ACCENT : 0xFF64748B);
        // The index is drawn only from size 36 upward, so small round slots show just the glyph.
        if (size >= 36) ctx.method_51433(tr, Integer.toString(index + 1), x + 4, y + 4, 0xFF64748B, false);
    }

    static void renderRoundLocked(class_332 ctx, class_327 tr, int x, int y, int size, int index, int unlockTier, boolean hover) {
        int fill = hover ? 0xFF141C2B : C_LOCKED_BG;
        int border = hover ? 0x8038BDF8 : C_LOCKED_BORDER;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, size, size, Math.max(4, size / 2), fill, border, 1);
        ctx.method_25300(tr, "🔒", x + size / 2, y + size / 2 - 7, 0xFF8B96A9);
        // The thresholds are staggered: the grade numeral appears from size 38 and the index from
        // 44, so small round locked slots show only the lock.
        if (size >= 38) ctx.method_25300(tr, gradeRoman(unlockTier), x + size / 2, y + size - 11, C_GOLD);
        if (size >= 44) ctx.method_51433(tr, Integer.toString(index + 1), x + 4, y + 4, 0xFF475569, false);
    }

    static List<class_2561> lockedTooltip(int unlockTier, boolean en) {
        // § followed by a character is a Minecraft formatting code that sets the colour of each
        // line.
        return List.of(
                class_2561.method_43470("§7" + (en ? "Locked showcase slot" : "Emplacement de vitrine verrouillé")),
                class_2561.method_43470("§6" + (en ? "Unlocks at Grade " : "Débloqué au palier ") + gradeRoman(unlockTier)));
    }

    static String gradeRoman(int tier) {
        // The tier is clamped to 0..7 before the switch, so 9 gives "VII", and both -3 and 0 give
        // "0" through the default branch.
        return switch (Math.max(0, Math.min(7, tier))) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            default -> "0";
        };
    }

    static void renderSlot(class_332 ctx, class_327 tr, ShowcaseData.Slot slot, int x, int y, int w, int h, boolean hover, boolean en) {
        // This has the same body as renderOption, so a chosen slot and a menu option are drawn the
        // same way.
        renderValue(ctx, tr, slot.section(), slot.referenceId(), slot.value(), x, y, w, h, hover, en);
    }

    static void renderRoundSlot(class_332 ctx, class_327 tr, ShowcaseData.Slot slot, int x, int y, int size, boolean hover, boolean en) {
        int fill = hover ? C_SLOT_HOVER : C_SLOT_BG;
        int border = hover ? C_ACCENT : C_SLOT_BORDER;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, size, size, Math.max(4, size / 2), fill, border, 1);
        // The icon fills the circle minus a margin of max(10, size/3), with a floor of 14. For
        // size 48 the margin is 16, so the icon is 32. For size 24 the margin is 10, so the icon
        // is 14.
        int iconSize = Math.max(14, size - Math.max(10, size / 3));
        int ix = x + (size - iconSize) / 2;
        int iy = y + (size - iconSize) / 2;
        // The section is canonicalized here because renderVisualIcon compares canonical names
        // directly. sectionIcon canonicalizes on its own.
        if (!renderVisualIcon(ctx, tr, ShowcaseData.canonicalSection(slot.section()), slot.referenceId(), slot.value(), ix, iy, iconSize, en)) {
            ctx.method_25300(tr, sectionIcon(slot.section()), x + size / 2, y + size / 2 - 4, C_ACCENT);
        }
    }

    static void renderOption(class_332 ctx, class_327 tr, ShowcaseData.Option option, int x, int y, int w, int h, boolean hover, boolean en) {
        renderValue(ctx, tr, option.section(), option.referenceId(), option.value(), x, y, w, h, hover, en);
    }

    /** Ouvre l'apercu correct de la categorie avec sa grande visualisation. */
    static boolean openPreview(class_437 parent, ShowcaseData.Showcase showcase, ShowcaseData.Slot slot, boolean en) {
        // A false result means no screen was opened, so the caller can handle the click another
        // way.
        if (slot == null) return false;
        class_310 client = class_310.method_1551();
        if (client == null) return false;
        String section = ShowcaseData.canonicalSection(slot.section());
        if ("trainer_sprite".equals(section)) {
            // The screen title uses the value's label, or the raw referenceId when no label key is
            // present.
            client.method_1507(new TrainerSpritePreviewScreen(parent, slot.referenceId(), label(slot.value(), slot.referenceId(), en)));
            return true;
        }
        if ("pokemon".equals(section)) {
            client.method_1507(new ShowcasePokemonPreviewScreen(parent, slot));
            return true;
        }
        if ("card".equals(section) || "cosmetic".equals(section)) {
            client.method_1507(new ShowcaseAssetPreviewScreen(parent, slot));
            return true;
        }
        if ("library".equals(section) && showcase != null) {
            // The row comes from value.row_index, or else from referenceId parsed as a number. For
            // example, referenceId "3" with no row_index gives 3. A missing or unreadable row ends
            // up as 0 and is rejected below.
            int row = integer(slot.value(), parsePositive(slot.referenceId()), "row_index");
            if (row > 0) {
                // The warp library needs the showcase's profile UUID, which is why this branch
                // also requires showcase to be non-null.
                client.method_1507(new WarpLibraryScreen(showcase.profile().uuid(), row));
                return true;
            }
        }
        // Warp, battle_music, unknown sections and library slots without a positive row or a
        // showcase all end up here.
        return false;
    }

    /** Convertit une option de menu en slot de previsualisation lisible. */
    static ShowcaseData.Slot optionAsSlot(ShowcaseData.Option option, int slot) {
        // A null option gives null, and a negative slot index is clamped to 0.
        return option == null ? null : new ShowcaseData.Slot(option.section(), Math.max(0, slot), option.referenceId(), option.value());
    }

    private static void renderValue(class_332 ctx, class_327 tr, String rawSection, String referenceId, JsonObject value, int x, int y, int w, int h, boolean hover, boolean en) {
        String section = ShowcaseData.canonicalSection(rawSection);
        int bg = hover ? C_SLOT_HOVER : C_SLOT_BG;
        int border = hover ? C_ACCENT : C_SLOT_BORDER;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, bg, border, 1);

        if ("pokemon".equals(section)) {
            PokemonTeamView.Mon mon = pokemon(value, referenceId);
            // Pokémon slots are drawn entirely by PokemonTeamView, then a corner badge is added.
            // Radiant takes precedence over shiny, so at most one badge appears.
            PokemonTeamView.renderSlot(ctx, tr, mon, x, y, w, h, hover, 1f);
            if (mon.radiant) ctx.method_51433(tr, "✦", x + w - 11, y + 4, 0xFFD166FF, false);
            else if (mon.shiny) ctx.method_51433(tr, "★", x + w - 11, y + 4, C_GOLD, false);
            return;
        }

        // The icon height is h - 22, clamped to 16..34, leaving room for the label line. For
        // example, h=40 gives 18, h=80 is capped at 34, and h=30 gives 8, which is raised to 16.
        int iconSize = Math.max(16, Math.min(34, h - 22));
        int ix = x + (w - iconSize) / 2;
        // The icon is centered horizontally and pinned 4 below the top, while the label sits at
        // the bottom.
        int iy = y + 4;
        boolean rendered = renderVisualIcon(ctx, tr, section, referenceId, value, ix, iy, iconSize, en);
        if (!rendered) {
            String icon = sectionIcon(section);
            // Cards get their glyph in the gold colour, and other sections use the accent.
            ctx.method_25300(tr, icon, x + w / 2, iy + iconSize / 2 - 4, "card".equals(section) ? C_GOLD : C_ACCENT);
        }
        String label = label(value, referenceId, en);
        // The label is passed through tr.method_27523 with a width of max(12, w - 8) before being
        // centered.
        label = tr.method_27523(label, Math.max(12, w - 8));
        ctx.method_25300(tr, label, x + w / 2, y + h - 11, 0xFFFFFFFF);
    }

    /**
     * This returns true only when it drew something, so callers draw the section glyph on false.
     * Sections without a branch always return false.
     */
    private static boolean renderVisualIcon(class_332 ctx, class_327 tr, String section, String referenceId, JsonObject value, int x, int y, int iconSize, boolean en) {
        if ("trainer_sprite".equals(section)
                && TrainerSpritePreviewScreen.hasSprite(referenceId)) {
            // The full 80x80 sprite region is scaled into an iconSize square.
            ctx.method_25293(TrainerSpritePreviewScreen.texture(referenceId),
                    x, y, iconSize, iconSize, 0.0F, 0.0F, 80, 80, 80, 80);
            return true;
        }
        if ("card".equals(section)) {
            // The card icon key falls back to referenceId. The rarity defaults to "COMMON" and the
            // grade to 0, and the renderer's own result decides whether the fallback glyph is
            // needed.
            String icon = string(value, referenceId, "icon", "card_icon", "model", "reference_id");
            return CardDexPreviewRenderer.draw(ctx, icon,
                    string(value, "COMMON", "rarity", "card_rarity"), integer(value, 0, "grade", "best_grade"),
                    x, y, iconSize);
        }
        if ("cosmetic".equals(section) || "battle_music".equals(section)) {
            // Cosmetics and battle music are previewed as a DressingItem built from the JSON.
            DressingItem item = dressingItem(section, referenceId, value, en);
            if (item != null) {
                DressingScreen.renderItemPreview(ctx, tr, item, x, y, iconSize, 0f);
                return true;
            }
        }
        if ("warp".equals(section)) {
            // Warps draw a registry item named by item_id or icon_item, and renderItem reports
            // false when that id gives nothing to draw.
            return renderItem(ctx, string(value, "", "item_id", "icon_item"), x, y);
        }
        return false;
    }

    static List<class_2561> tooltip(String section, String referenceId, JsonObject value, boolean en) {
        List<class_2561> lines = new ArrayList<>();
        // Pokémon tooltips come entirely from PokemonTeamView. Other sections get the label, an
        // optional description and the referenceId as a dim last line.
        if ("pokemon".equals(ShowcaseData.canonicalSection(section))) {
            PokemonTeamView.Mon mon = pokemon(value, referenceId);
            for (String line : PokemonTeamView.tooltipLines(mon, false)) lines.add(class_2561.method_43470(line));
            return lines;
        }
        lines.add(class_2561.method_43470("§b" + label(value, referenceId, en)));
        // The language-specific description key is tried before the generic one. A blank result
        // adds no line.
        String description = string(value, "", en ? "description_en" : "description_fr", "description");
        if (!description.isBlank()) lines.add(class_2561.method_43470("§7" + description));
        if (!referenceId.isBlank()) lines.add(class_2561.method_43470("§8" + referenceId));
        return lines;
    }

    static PokemonTeamView.Mon pokemon(JsonObject value, String referenceId) {
        PokemonTeamView.Mon mon = new PokemonTeamView.Mon();
        // The species falls back to referenceId when none of the four keys holds a usable string.
        mon.species = string(value, referenceId, "species", "species_id", "species_name", "name");
        // The level is at least 1, so a stored 0 or a negative value shows as 1.
        mon.level = Math.max(1, integer(value, 1, "level"));
        mon.shiny = bool(value, false, "shiny", "is_shiny");
        mon.radiant = bool(value, false, "radiant", "is_radiant");
        mon.form = string(value, "", "form", "form_id");
        mon.nickname = string(value, "", "nickname");

        // Ces champs sont optionnels : absents, ils gardent leur valeur par défaut.
        mon.ability = string(value, "", "ability", "ability_name");
        mon.nature = string(value, "", "nature", "nature_name");
        mon.teraType = string(value, "", "tera_type", "teraType");
        mon.originalTrainer = string(value, "", "original_trainer", "originalTrainer", "ot",
                "trainer_name", "owner_name", "owner");
        mon.heldItemId = string(value, "", "held_item_id", "heldItemId", "held_item", "heldItem");
        mon.heldItemName = string(value, "", "held_item_name", "heldItemName");
        // Current HP defaults to 1 when neither key is present.
        mon.hp = integer(value, 1, "hp", "current_hp");
        // Elements that can't be read as a string are skipped one at a time, so one bad move
        // doesn't drop the rest.
        for (JsonElement move : array(value, "moves")) {
            try { mon.moves.add(move.getAsString()); } catch (Exception ignored) {}
        }
        for (JsonElement aspect : array(value, "aspects")) {
            try { mon.aspects.add(aspect.getAsString()); } catch (Exception ignored) {}
        }
        JsonObject stats = object(value, "stats");
        // A value in the nested "stats" object wins over the top-level one, which wins over 0. The
        // top-level chain ends with "hp", so a value with only current hp uses that hp as maxHp.
        mon.maxHp = integer(stats, integer(value, 0, "max_hp", "maxHp", "hp"), "hp", "max_hp", "maxHp");
        mon.attack = integer(stats, integer(value, 0, "attack"), "attack");
        mon.defense = integer(stats, integer(value, 0, "defense"), "defense");
        mon.specialAttack = integer(stats, integer(value, 0, "special_attack", "specialAttack", "spAtk", "spatk"), "special_attack", "specialAttack", "spAtk", "spatk");
        mon.specialDefense = integer(stats, integer(value, 0, "special_defense", "specialDefense", "spDef", "spdef"), "special_defense", "specialDefense", "spDef", "spdef");
        mon.speed = integer(stats, integer(value, 0, "speed"), "speed");
        // Stats count as known when at least one resolved stat is positive.
        mon.statsKnown = mon.maxHp > 0 || mon.attack > 0 || mon.defense > 0 || mon.specialAttack > 0 || mon.specialDefense > 0 || mon.speed > 0;

        JsonObject ivs = object(value, "ivs");
        Map<String, Integer> parsedIvs = new LinkedHashMap<>();
        // Only these six snake_case keys are read from "ivs", and other spellings are ignored.
        // Each value is clamped to 0..31, so 40 is stored as 31. LinkedHashMap keeps this fixed
        // order.
        for (String key : List.of("hp", "attack", "defense", "special_attack", "special_defense", "speed")) {
            if (ivs.has(key)) {
                try { parsedIvs.put(key, Math.max(0, Math.min(31, ivs.get(key).getAsInt()))); } catch (Exception ignored) {}
            }
        }
        mon.ivs = parsedIvs;
        // IVs count as known only if at least one key parsed. An empty or non-object "ivs" leaves
        // them unknown.
        mon.ivsKnown = !parsedIvs.isEmpty();

        JsonObject evs = object(value, "evs");
        Map<String, Integer> parsedEvs = new LinkedHashMap<>();
        for (String key : List.of("hp", "attack", "defense", "special_attack", "special_defense", "speed")) {
            if (evs.has(key)) {
                // EVs use the same six keys but are clamped to 0..252 each.
                try { parsedEvs.put(key, Math.max(0, Math.min(252, evs.get(key).getAsInt()))); } catch (Exception ignored) {}
            }
        }
        mon.evs = parsedEvs;
        mon.evsKnown = !parsedEvs.isEmpty();
        return mon;
    }

    private static String compactIvs(Map<String, Integer> ivs) {
        // Missing stats print as 0, so {"hp":31} gives "HP 31 / Atk 0 / Def 0 / SpA 0 / SpD 0 /
        // Spe 0".
        return "HP " + ivs.getOrDefault("hp", 0)
                + " / Atk " + ivs.getOrDefault("attack", 0)
                + " / Def " + ivs.getOrDefault("defense", 0)
                + " / SpA " + ivs.getOrDefault("special_attack", 0)
                + " / SpD " + ivs.getOrDefault("special_defense", 0)
                + " / Spe " + ivs.getOrDefault("speed", 0);
    }


    static String label(JsonObject value, String fallback, boolean en) {
        // Keys are tried from most to least specific: the language's label, then the language's
        // name, then generic names, then species last. The fallback is used when none holds a
        // usable string.
        return string(value, fallback, en ? "label_en" : "label_fr", en ? "name_en" : "name_fr", "display_name", "label", "name", "title", "species_name", "species");
    }

    static DressingItem dressingItem(String section, String id, JsonObject value, boolean en) {
        // Battle music is always BATTLE_SOUND. Other sections take their category from the first
        // present category key, mapped by dressingCategory.
        DressingCategory category = "battle_music".equals(section)
                ? DressingCategory.BATTLE_SOUND
                : dressingCategory(string(value, "", "dressing_category", "cosmetic_category", "category", "type"));
        // The id argument wins unless it is null or blank. After that come item_id and id, and
        // finally "unknown".
        String safeId = id != null && !id.isBlank() ? id : string(value, "unknown", "item_id", "id");
        class_2960 texture = class_2960.method_12829(string(value, "", "texture", "texture_id"));
        // When the texture string doesn't parse as an identifier, the category's fallback texture
        // is used.
        if (texture == null) texture = DressingItem.fallbackTexture(category);
        return new DressingItem(
                safeId,
                label(value, safeId, en),
                category,
                DressingItem.Rarity.fromApi(string(value, "common", "rarity")),
                texture,
                string(value, "", "description"),
                string(value, "", "author"),
                section,
                false,
                true,
                false,
                -1
        );
    }

    private static DressingCategory dressingCategory(String raw) {
        // The input is trimmed and lower-cased with Locale.ROOT, so " Chapeau " maps to HAT. Null,
        // blank and unknown values all become BODY.
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "hat", "chapeau" -> DressingCategory.HAT;
            case "body", "wings", "ailes" -> DressingCategory.BODY;
            case "particles", "particules" -> DressingCategory.PARTICULES;
            case "weapons", "weapon", "armes" -> DressingCategory.ARMES;
            case "tools", "tool", "outils" -> DressingCategory.OUTILS;
            case "pet", "pets" -> DressingCategory.PET;
            case "trainer", "trail" -> DressingCategory.TRAINER;
            case "skin" -> DressingCategory.SKIN;
            default -> DressingCategory.BODY;
        };
    }

    private static boolean renderItem(class_332 ctx, String rawId, int x, int y) {
        class_2960 id = class_2960.method_12829(rawId);
        // An id that doesn't parse or isn't registered is rejected before lookup.
        if (id == null || !class_7923.field_41178.method_10250(id)) return false;
        class_1792 item = class_7923.field_41178.method_10223(id);
        // A lookup that yields class_1802.field_8162 is treated as nothing to draw.
        if (item == class_1802.field_8162) return false;
        ctx.method_51427(new class_1799(item), x, y);
        return true;
    }

    static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Both edges are inclusive. With x=10 and w=20, mx=30 counts as inside, so adjacent slots
        // sharing an edge can both match a point on it.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    static String string(JsonObject value, String fallback, String... keys) {
        // A null object returns the fallback, and a null fallback becomes "", so callers never get
        // null.
        if (value == null) return fallback == null ? "" : fallback;
        for (String key : keys) {
            try {
                // The first key holding a non-blank string other than the literal "null" (in any
                // case) wins. For example, {"label":"null","name":"Pika"} read with keys label,
                // name gives "Pika". Values whose getAsString throws move on to the next key.
                if (!value.has(key) || value.get(key).isJsonNull()) continue;
                String result = value.get(key).getAsString();
                if (!result.isBlank() && !"null".equalsIgnoreCase(result)) return result;
            } catch (Exception ignored) {}
        }
        return fallback == null ? "" : fallback;
    }

    static int integer(JsonObject value, int fallback, String... keys) {
        if (value == null) return fallback;
        for (String key : keys) {
            try {
                if (!value.has(key) || value.get(key).isJsonNull()) continue;
                // The first present, non-null key that reads as an int is returned. If getAsInt
                // throws, the next key is tried rather than returning the fallback.
                return value.get(key).getAsInt();
            } catch (Exception ignored) {}
        }
        return fallback;
    }

    static boolean bool(JsonObject value, boolean fallback, String... keys) {
        if (value == null) return fallback;
        for (String key : keys) {
            try {
                if (!value.has(key) || value.get(key).isJsonNull()) continue;
                // This follows the same key order as integer. A value that throws on getAsBoolean
                // falls through to the next key.
                return value.get(key).getAsBoolean();
            } catch (Exception ignored) {}
        }
        return fallback;
    }

    static JsonArray array(JsonObject value, String key) {
        // A missing or non-array key gives a new empty array, so callers can loop without null
        // checks.
        return value != null && value.has(key) && value.get(key).isJsonArray() ? value.getAsJsonArray(key) : new JsonArray();
    }

    static JsonObject object(JsonObject value, String key) {
        // A missing or non-object key gives a new empty JsonObject, which lets pokemon() call
        // has() on "stats", "ivs" and "evs" unconditionally.
        try { return value != null && value.has(key) && value.get(key).isJsonObject() ? value.getAsJsonObject(key) : new JsonObject(); }
        catch (Exception ignored) { return new JsonObject(); }
    }

    private static int parsePositive(String value) {
        // Negative numbers become 0, and so do null or non-numeric strings. For example, "-4"
        // gives 0 and "7" gives 7, so callers treat 0 as "no row".
        try { return Math.max(0, Integer.parseInt(value)); } catch (Exception ignored) { return 0; }
    }
}
