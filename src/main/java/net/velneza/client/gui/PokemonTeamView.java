/*
 * Turns party Pokémon data into a flat Mon record, then shows it as tooltip text, a Showdown
 * paste, or a team slot with icon, label and held item. fromParty and fromPartyPokemon copy the
 * bridge data into Mon. tooltipLines, statLine and toEntry read Mon's known-flags to decide which
 * stat, IV and EV parts appear. renderSlot, renderEmptySlot and renderTooltip draw with the shared
 * colours and the applyAlpha, fillRounded and drawBorder helpers. Species and move names use the
 * game's translation entries when present, and labels switch between English and French on each
 * call through isEnglish.
 */
package net.velneza.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.gui.ArenaClientBattleScreen;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.LanguageUtil;
import net.velneza.util.ShowdownExport;
import net.minecraft.class_1074;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_7923;

// Shared display logic for a registered Pokémon (sprites, tooltip, Showdown export).
@Environment(EnvType.CLIENT)
public final class PokemonTeamView {

    // Design-system colors.
    private static final int COL_TEXT_PRI = 0xFFE8EDF5;
    /**
     * Drawn by renderTooltip on every tooltip line after the first; the first line uses
     * COL_TEXT_PRI.
     */
    private static final int COL_TEXT_SEC = 0xFF8A9BB8;
    /**
     * Used only for the "Empty"/"Vide" label in renderEmptySlot.
     */
    private static final int COL_TEXT_DIM = 0xFF4A5568;
    /**
     * Border colour for tooltips at full strength, and for slots faded by hover state and alpha.
     */
    private static final int COL_ACCENT = 0xFF3A7BD5;

    private PokemonTeamView() {}

    private static boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }

    /**
     * Lowercases the id and keeps only a-z, 0-9 and underscore to build the key, so "Mr. Mime"
     * looks up cobblemon.species.mrmime. Without a translation it capitalises the raw id instead,
     * giving "Mr. mime".
     */
    public static String speciesName(String species) {
        if (species == null || species.isEmpty()) return "";
        String clean = species.toLowerCase().replaceAll("[^a-z0-9_]", "");
        String key = "cobblemon.species." + clean;
        if (class_1074.method_4663(key)) return class_1074.method_4662(key);
        return species.substring(0, 1).toUpperCase() + species.substring(1).toLowerCase();
    }

    /**
     * Mutable holder filled by fromPartyPokemon or by callers. Its defaults (level 1, hp 1, every
     * known-flag true) give a live Pokémon whose stats, IVs and EVs are all shown.
     */
    public static final class Mon {
        public String species = "";
        public int level = 1;
        public boolean shiny = false;
        public boolean radiant = false;
        public String form = "";
        public Set<String> aspects = new LinkedHashSet<>();
        public int maxHp, attack, defense, specialAttack, specialDefense, speed;
        public Map<String, Integer> ivs, evs;
        public String heldItemId = "", heldItemName = "";
        public List<String> moves = new ArrayList<>();
        public int hp = 1; // 0 or below renders the slot as knocked out
        /**
         * False swaps the six stat lines in tooltipLines for a "not recorded" notice.
         */
        public boolean statsKnown = true;
        /**
         * Also decides whether toEntry passes IVs to the paste and whether statLine prints an IV
         * column; evsKnown does the same for EVs.
         */
        public boolean ivsKnown = true;
        public boolean evsKnown = true;
        public String nickname = "";
        public String ability = "", nature = "", teraType = "", originalTrainer = "";
    }

    /**
     * A null input yields a default Mon. ivs and evs are assigned by reference, while aspects and
     * moves go into Mon's own collections.
     */
    public static Mon fromPartyPokemon(PokeventCobblemonBridge.PartyPokemon p) {
        Mon mon = new Mon();
        if (p == null) return mon;
        mon.species = p.species;
        mon.level = p.level;
        mon.shiny = p.shiny;
        mon.radiant = p.radiant;
        mon.form = p.formId == null ? "" : p.formId;
        mon.aspects.addAll(p.aspects);
        mon.hp = p.hp;
        mon.maxHp = p.maxHp;
        mon.attack = p.attack;
        mon.defense = p.defense;
        mon.specialAttack = p.specialAttack;
        mon.specialDefense = p.specialDefense;
        mon.speed = p.speed;
        mon.ivs = p.ivs;
        mon.evs = p.evs;
        mon.heldItemId = p.heldItemId;
        mon.heldItemName = p.heldItemName;
        mon.nickname = p.nickname;
        mon.ability = p.ability;
        mon.nature = p.nature;
        mon.teraType = p.teraType;
        mon.originalTrainer = p.originalTrainer;
        if (p.moves != null) mon.moves = new ArrayList<>(p.moves);
        return mon;
    }

    /**
     * Null list gives an empty list; null members are skipped, so indexes may not line up with the
     * party.
     */
    public static List<Mon> fromParty(List<PokeventCobblemonBridge.PartyPokemon> party) {
        List<Mon> result = new ArrayList<>();
        if (party == null) return result;
        for (PokeventCobblemonBridge.PartyPokemon pokemon : party) {
            if (pokemon != null) result.add(fromPartyPokemon(pokemon));
        }
        return result;
    }

    // Builds a Showdown entry from a Mon — unknown IV/EV blocks are left null.
    private static ShowdownExport.Entry toEntry(Mon p) {
        ShowdownExport.Entry e = new ShowdownExport.Entry();
        e.nickname = p.nickname;
        e.species = p.species;
        e.heldItemId = p.heldItemId;
        e.heldItemName = p.heldItemName;
        e.ability = p.ability;
        e.level = p.level;
        e.shiny = p.shiny;
        e.teraType = p.teraType;
        e.nature = p.nature;
        e.ivs = p.ivsKnown ? p.ivs : null;
        e.evs = p.evsKnown ? p.evs : null;
        // The moves list is shared with the Mon, not copied.
        e.moves = p.moves;
        return e;
    }

    public static String toShowdown(Mon p) {
        return ShowdownExport.toPaste(toEntry(p));
    }

    /**
     * A null team or null members give a paste built from fewer entries, possibly none.
     */
    public static String toShowdown(List<Mon> team) {
        List<ShowdownExport.Entry> entries = new ArrayList<>();
        if (team != null) {
            for (Mon p : team) {
                if (p != null) entries.add(toEntry(p));
            }
        }
        return ShowdownExport.toPaste(entries);
    }

    /**
     * Falls back to 31 when the map is null or lacks the key; ev below falls back to 0 the same
     * way.
     */
    private static int iv(Map<String, Integer> ivs, String key) {
        return ivs != null ? ivs.getOrDefault(key, 31) : 31;
    }

    private static int ev(Map<String, Integer> evs, String key) {
        return evs != null ? evs.getOrDefault(key, 0) : 0;
    }

    /**
     * With both blocks known and null maps, ("Atk", 120, "attack") gives "Atk : 120 | IV : 31 | EV
     * : 0".
     */
    private static String statLine(Mon p, String label, int value, String key) {
        StringBuilder sb = new StringBuilder(label).append(" : ").append(value);
        if (p.ivsKnown) sb.append(" | IV : ").append(iv(p.ivs, key));
        if (p.evsKnown) sb.append(" | EV : ").append(ev(p.evs, key));
        return sb.toString();
    }

    public static List<String> tooltipLines(Mon p) {
        return tooltipLines(p, false);
    }
    
    /**
     * Line order: name (gold star when shiny), level, radiant, form, stats, ability, nature, held
     * item, trainer, moves. hideStats wins over statsKnown.
     */
    public static List<String> tooltipLines(Mon p, boolean hideStats) {
        boolean en = isEnglish();
        List<String> lines = new ArrayList<>();
        String name = speciesName(p.species);
        lines.add(p.shiny ? "§6★ " + name : name);
        lines.add((en ? "Level: " : "Niveau : ") + p.level);

        if (p.radiant) lines.add(en ? "§d✦ Radiant" : "§d✦ Radiant");
        // A form is listed unless it is blank or "normal" in any letter case.
        if (p.form != null && !p.form.isBlank() && !"normal".equalsIgnoreCase(p.form)) {
            lines.add((en ? "§7Form: §f" : "§7Forme : §f") + p.form);
        }

        if (hideStats) {
            lines.add(en ? "§7Stats hidden during tournament" : "§7Statistiques masquées en tournoi");
        } else if (p.statsKnown) {
            lines.add(statLine(p, "HP", p.maxHp, "hp"));
            lines.add(statLine(p, "Atk", p.attack, "attack"));
            lines.add(statLine(p, "Def", p.defense, "defense"));
            lines.add(statLine(p, "Spe Atk", p.specialAttack, "special_attack"));
            lines.add(statLine(p, "Spe Def", p.specialDefense, "special_defense"));
            lines.add(statLine(p, en ? "Speed" : "Vitesse", p.speed, "speed"));
        } else {
            lines.add(en ? "§7Stats not recorded at registration" : "§7Statistiques non enregistrées à l'inscription");
        }

        if (p.ability != null && !p.ability.isEmpty()) lines.add((en ? "§aAbility: §f" : "§aTalent : §f") + p.ability);
        if (p.nature != null && !p.nature.isEmpty()) lines.add((en ? "§dNature: §f" : "§dNature : §f") + p.nature);

        if (p.heldItemName != null && !p.heldItemName.isEmpty()) {
            lines.add((en ? "§eHeld Item: §f" : "§eObjet tenu : §f") + p.heldItemName);
        } else {
            lines.add(en ? "§7No held item" : "§7Aucun objet tenu");
        }

        // Original Trainer name.
        if (p.originalTrainer != null && !p.originalTrainer.isEmpty()) lines.add((en ? "§6OT: §f" : "§6DO : §f") + p.originalTrainer);

        if (p.moves != null && !p.moves.isEmpty()) {
            lines.add(en ? "§bMoves:" : "§bAttaques :");
            for (String m : p.moves) {
                // Blank entries are skipped, but the "Moves" header is still added when the list
                // holds only blanks.
                if (m == null || m.isEmpty()) continue;
                lines.add("§7• §f" + moveName(m));
            }
        }

        return lines;
    }

    /**
     * Same key cleaning as speciesName. Without a translation, "swords_dance" becomes "Swords
     * dance"; an id made only of underscores comes back unchanged.
     */
    public static String moveName(String move) {
        if (move == null || move.isEmpty()) return "";
        String clean = move.toLowerCase().replaceAll("[^a-z0-9_]", "");
        String key = "cobblemon.move." + clean;
        if (class_1074.method_4663(key)) return class_1074.method_4662(key);
        String pretty = move.replace('_', ' ').trim();
        return pretty.isEmpty() ? move : pretty.substring(0, 1).toUpperCase() + pretty.substring(1);
    }

    /**
     * The box is the widest line plus 12 px wide and 10 px per line plus 8 tall. It sits 8 px
     * below and right of the cursor, pulled left and up to keep a 4 px margin, and kept at least 2
     * px from the top-left. With screenW 320, tW 100 and mx 250, tx = min(258, 216) = 216.
     */
    public static void renderTooltip(class_332 ctx, class_327 tr, int screenW, int screenH, int mx, int my, List<String> lines) {
        if (lines == null || lines.isEmpty()) return;

        int maxW = 0;
        for (String l : lines) {
            maxW = Math.max(maxW, tr.method_1727(l));
        }
        int tW = maxW + 12;
        int tH = lines.size() * 10 + 8;
        int tx = Math.min(mx + 8, screenW - tW - 4);
        int ty = Math.min(my + 8, screenH - tH - 4);
        if (tx < 2) tx = 2;
        if (ty < 2) ty = 2;

        // Pushes the matrix and lifts it to z 400 so the tooltip draws over slots and items; the
        // matching pop comes after the text.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 400);

        ctx.method_25294(tx, ty, tx + tW, ty + tH, 0xF00A0E1A);
        drawBorder(ctx, tx, ty, tW, tH, COL_ACCENT);

        for (int i = 0; i < lines.size(); i++) {
            // Section-sign colour codes in a line override this base colour.
            int lc = i == 0 ? COL_TEXT_PRI : COL_TEXT_SEC;
            ctx.method_51439(tr, class_2561.method_43470(lines.get(i)), tx + 6, ty + 4 + i * 10, lc, false);
        }

        ctx.method_51448().method_22909();
    }

    /**
     * alpha fades the whole slot. The icon sits on the left, a truncated "name L.level" label
     * follows at x+22, and the held item goes at the top-right.
     */
    public static void renderSlot(class_332 ctx, class_327 tr, Mon p, int sx, int sy, int slotW, int slotH, boolean hover, float alpha) {
        int bgCol = hover ? 0xFF2A3A55 : 0xFF1E2C42;
        fillRounded(ctx, sx, sy, slotW, slotH, applyAlpha(alpha * (hover ? 0.7f : 0.5f), bgCol));
        drawBorder(ctx, sx, sy, slotW, slotH, applyAlpha(alpha * (hover ? 0.8f : 0.3f), COL_ACCENT));

        ArenaClientBattleScreen.SpriteInfo iconSprite = ArenaClientBattleScreen.getSpriteInfo(p.species, "icon");
        if (iconSprite != null) {
            int h = iconSprite.height;
            // The icon is drawn at up to 18 px square and shrinks to fit slots shorter than 20 px.
            int destSize = Math.min(18, slotH - 2);

            // Steps one frame every 150 ms and wraps at totalFrames; Math.max keeps the modulus at
            // least 1 when totalFrames is 0.
            int frameIndex = (int) ((System.currentTimeMillis() / 150) % Math.max(1, iconSprite.totalFrames));
            // The shader colour carries alpha into the blit and is reset to opaque after, so later
            // draws are not faded.
            RenderSystem.setShaderColor(1f, 1f, 1f, alpha);

            // Frames sit side by side as squares of the sheet's height, so frame n starts at u = n
            // * height.
            ctx.method_25293(
                iconSprite.id,
                sx + 2,
                sy + (slotH - destSize) / 2,
                destSize,
                destSize,
                frameIndex * h,
                0,
                h,
                h,
                iconSprite.width,
                iconSprite.height
            );
            ctx.method_51452();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }

        boolean hasItem = p.heldItemId != null && !p.heldItemId.isEmpty();
        String label = speciesName(p.species) + (isEnglish() ? " L." : " N.") + p.level;
        // Leaves 24 px for the icon and padding, plus 18 px for the item icon or 2 without one; a
        // 120 px slot with an item leaves 78 px.
        int maxTextW = slotW - 24 - (hasItem ? 18 : 2);
        label = truncate(tr, label, maxTextW);

        // Fainted Pokémon (hp at or below 0) get grey text.
        int textCol = p.hp <= 0 ? 0xFF777777 : 0xFFFFFFFF;
        ctx.method_51433(tr, label, sx + 22, sy + (slotH - 8) / 2, applyAlpha(alpha, textCol), false);

        if (hasItem) {
            // An unparsable id returns null and skips the item icon.
            class_2960 itemId = class_2960.method_12829(p.heldItemId);
            if (itemId != null) {
                class_1792 mcItem = class_7923.field_41178.method_10223(itemId);
                // Nothing is drawn when the id resolves to the air item.
                if (mcItem != class_1802.field_8162) {
                    ctx.method_51448().method_22903();
                    // Moves the origin so the 16 px item icon sits 1 px inside the right edge and
                    // 2 px below the top.
                    ctx.method_51448().method_46416(sx + slotW - 17, sy + 2, 0);
                    ctx.method_51427(new class_1799(mcItem), 0, 0);
                    ctx.method_51448().method_22909();
                }
            }
        }
    }

    /**
     * Same rounded fill as renderSlot but without a border, and the circle and background stay
     * faint even at full alpha.
     */
    public static void renderEmptySlot(class_332 ctx, class_327 tr, int sx, int sy, int slotW, int slotH, float alpha) {
        fillRounded(ctx, sx, sy, slotW, slotH, applyAlpha(alpha * 0.3f, 0xFF161E2E));
        ctx.method_51433(tr, "⚪", sx + 6, sy + (slotH - 8) / 2, applyAlpha(alpha * 0.3f, 0xFFFFFFFF), false);
        ctx.method_51433(tr, isEnglish() ? "Empty" : "Vide", sx + 18, sy + (slotH - 8) / 2, applyAlpha(alpha, COL_TEXT_DIM), false);
    }

    /**
     * Drops one trailing character at a time until text plus "..." fits. If even "..." is too
     * wide, the loop empties the text and returns "..." alone.
     */
    private static String truncate(class_327 tr, String s, int maxW) {
        if (tr.method_1727(s) <= maxW) return s;
        String t = s;
        while (t.length() > 0 && tr.method_1727(t + "...") > maxW) t = t.substring(0, t.length() - 1);
        return t + "...";
    }

    /**
     * Clamps alpha to 0..1 and replaces the colour's alpha byte. For example, 0.5 gives (int)
     * 127.5 = 127, so 0xFF1E2C42 becomes 0x7F1E2C42.
     */
    private static int applyAlpha(float alpha, int color) {
        int a = (int) (Math.max(0, Math.min(1, alpha)) * 0xFF);
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Three rectangles leave the four corner pixels unfilled, which gives one-pixel cut corners.
     */
    private static void fillRounded(class_332 ctx, int x, int y, int w, int h, int col) {
        ctx.method_25294(x + 1, y, x + w - 1, y + h, col);
        ctx.method_25294(x, y + 1, x + 1, y + h - 1, col);
        ctx.method_25294(x + w - 1, y + 1, x + w, y + h - 1, col);
    }

    /**
     * Draws four 1 px edges inside the rectangle's bounds, overlapping at the corners.
     */
    private static void drawBorder(class_332 ctx, int x, int y, int w, int h, int col) {
        ctx.method_25294(x, y, x + w, y + 1, col);
        ctx.method_25294(x, y + h - 1, x + w, y + h, col);
        ctx.method_25294(x, y, x + 1, y + h, col);
        ctx.method_25294(x + w - 1, y, x + w, y + h, col);
    }
}
