/*
 * Shows a read-only panel for one Pokémon taken from a showcase slot: a 3D model card on the left,
 * and identity, moves, stats and training details on the right. The constructor turns the slot's
 * JSON into a PokemonTeamView.Mon once, and every draw method reads only that object. layout()
 * decides the panel's size and position on each init and each frame. The 3D preview is built
 * lazily by ensurePreview from init and tick. It is released when the screen is removed, and
 * ensurePreview also releases it when it no longer belongs to the current world.
 */
package net.velneza.social;

import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.velneza.adminmagic.AdminMagicMorphRenderer;
import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.PokemonTeamView;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_490;

public final class ShowcasePokemonPreviewScreen extends class_437 {
    /**
     * Screen to reopen when this one closes.
     */
    private final class_437 parent;
    private final String referenceId;
    private final JsonObject value;
    private final PokemonTeamView.Mon pokemon;
    /**
     * Live model preview bound to one world; null until creation succeeds or while no world is
     * loaded.
     */
    private AdminMagicMorphRenderer.CobblemonPreview preview;
    /**
     * Set just before a creation attempt, so tick retries only while no world was available, not
     * after a creation that returned null.
     */
    private boolean previewCreationAttempted;

    // The six core stats shown in the stats table
    private static final List<StatDef> STAT_DEFS = List.of(
            new StatDef("PV", "HP", "hp", 0xFFEF4444),
            new StatDef("Attaque", "Attack", "attack", 0xFFF97316),
            new StatDef("Défense", "Defense", "defense", 0xFFEAB308),
            new StatDef("Att. Spé", "Sp. Atk", "special_attack", 0xFF3B82F6),
            new StatDef("Déf. Spé", "Sp. Def", "special_defense", 0xFF10B981),
            new StatDef("Vitesse", "Speed", "speed", 0xFFA855F7)
    );

    /**
     * A null slot, or a slot without a value, gives an empty reference id and an empty JSON
     * object, so the parsed Pokémon is built from empty input instead of failing.
     */
    public ShowcasePokemonPreviewScreen(class_437 parent, ShowcaseData.Slot slot) {
        super(class_2561.method_43470("Pokémon showcase"));
        this.parent = parent;
        this.referenceId = slot == null ? "" : slot.referenceId();
        // deepCopy keeps later changes to the slot's JSON from changing what this screen shows.
        this.value = slot == null || slot.value() == null ? new JsonObject() : slot.value().deepCopy();
        this.pokemon = ShowcaseUi.pokemon(value, referenceId);
    }

    private boolean en() {
        return LanguageUtil.isEnglish();
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The panel position is recomputed here on every init, so the close and back buttons
        // follow a resized window.
        Layout lay = layout();
        // Clears previously added widgets so a re-init does not stack duplicate buttons.
        method_37067();
        // Close button sits in the panel's top-right corner; both buttons call method_25419 and
        // return to the parent.
        method_37063(new LeagueButton(lay.x + lay.w - 28, lay.y + 7, 20, 18, class_2561.method_43470("×"), b -> method_25419(), 1));
        // Back button inside the panel
        method_37063(new LeagueButton(lay.x + 14, lay.y + lay.h - 26, 88, 18, class_2561.method_43470(en() ? "← Back" : "← Retour"),
                b -> method_25419(), 2));
        // Called on each init, so a world change while the screen is open gets a fresh preview.
        ensurePreview();
    }

    private void ensurePreview() {
        // Without a world there is nothing to render into, and previewCreationAttempted stays
        // false so tick keeps trying.
        if (field_22787 == null || field_22787.field_1687 == null) return;
        // A preview that still belongs to the current world is kept; a preview from an old world
        // is closed and rebuilt below.
        if (preview != null && preview.belongsTo(field_22787.field_1687)) return;
        if (preview != null) preview.close();
        preview = null;
        previewCreationAttempted = true;
        // Copying into a new set means adding "radiant" never changes the Pokémon's own aspect
        // set; LinkedHashSet keeps the original order.
        Set<String> aspects = new LinkedHashSet<>(pokemon.aspects == null ? Set.of() : pokemon.aspects);
        // Integrate Radiant mutation into render state if requested
        if (pokemon.radiant) aspects.add("radiant");
        preview = AdminMagicMorphRenderer.createCobblemonPreview(
                field_22787.field_1687, pokemon.species, pokemon.form, pokemon.shiny, aspects);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Retries only the case where init ran before a world existed.
        if (preview == null && !previewCreationAttempted) ensurePreview();
        if (preview != null) preview.tick();
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        LeagueUI.scrim(ctx, field_22789, field_22790);
        Layout lay = layout();
        LeagueUI.panel(ctx, lay.x, lay.y, lay.w, lay.h, 1f);
        // A radiant Pokémon gets the ✦ prefix even when it is also shiny.
        String name = displaySpecies(pokemon.species);
        String prefix = pokemon.radiant ? "✦ " : (pokemon.shiny ? "★ " : "");
        String title = en() ? "POKÉMON SHOWCASE" : "POKÉMON EN VITRINE";
        String subtitle = prefix + name + "  •  " + (en() ? "Lv. " : "Niv. ") + pokemon.level;
        LeagueUI.header(ctx, field_22793, lay.x, lay.y, lay.w, title, subtitle, 1f);

        // 39 px under the panel top are left for the header and 31 px at the bottom for the back
        // button row.
        int bodyTop = lay.y + 39;
        int bodyBottom = lay.y + lay.h - 31;
        int bodyH = bodyBottom - bodyTop;
        int gap = 8;
        
        // Dashboard columns calculation
        int modelW = Math.max(90, Math.min(160, (int) (lay.w * 0.25f)));
        int modelX = lay.x + 12;
        int splitX = modelX + modelW + gap;
        int splitW = (lay.x + lay.w - 12) - splitX;

        // Draw 3D Pokemon Card (Left Column)
        LeagueUI.card(ctx, modelX, bodyTop, modelW, bodyH, false, 1f);
        renderModel(ctx, modelX, bodyTop, modelW, bodyH, mouseX, mouseY);

        // Below 340 px the two inner cards would be too narrow for the stats table, so one compact
        // text list replaces both.
        if (splitW >= 340) {
            // Two-column layout inside the right panel
            int innerGap = 8;
            // The left card gets 48% of the width after the gap. For splitW 548 that is 540 * 48 /
            // 100 = 259, and the right card gets 548 - 8 - 259 = 281.
            int leftW = (splitW - innerGap) * 48 / 100;
            int rightW = splitW - innerGap - leftW;
            int leftX = splitX;
            int rightX = leftX + leftW + innerGap;

            // Left Internal Card (Profile & Moves)
            LeagueUI.card(ctx, leftX, bodyTop, leftW, bodyH, false, 1f);
            renderIdentityAndMoves(ctx, leftX, bodyTop, leftW, bodyH);

            // Right Internal Card (Stats & Training)
            LeagueUI.card(ctx, rightX, bodyTop, rightW, bodyH, false, 1f);
            renderStatsAndTraining(ctx, rightX, bodyTop, rightW, bodyH);
        } else {
            // Narrow fallback (vertical details list)
            LeagueUI.card(ctx, splitX, bodyTop, splitW, bodyH, false, 1f);
            renderCompactDetails(ctx, splitX, bodyTop, splitW, bodyH);
        }
        // The widgets are drawn after the panel so the buttons appear on top of it.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private void renderModel(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        int labelY = y + 8;
        ctx.method_25300(field_22793,
                pokemon.radiant ? "§d✦ RADIANT" : (pokemon.shiny ? "§6★ SHINY" : (en() ? "3D MODEL" : "MODÈLE 3D")),
                x + w / 2, labelY, 0xFFFFFFFF);
        
        if (preview != null && preview.entity() != null) {
            int top = y + 22;
            int bottom = y + h - 6;
            int pad = Math.max(4, w / 16);
            // Dynamic inventory-scaled preview based on card dimensions
            int scale = Math.max(22, Math.min(74, Math.min(w * 2 / 5, (bottom - top) * 2 / 5)));
            try {
                class_490.method_2486(ctx, x + pad, top, x + w - pad, bottom,
                        scale, 0.0625f, mx, my, preview.entity());
            } catch (Throwable ignored) {
                ctx.method_25300(field_22793, en() ? "Preview unavailable" : "Rendu indisponible", x + w / 2, y + h / 2, 0xFF94A3B8);
            }
            return;
        }
        // Tells apart a missing world ("available in game") from a world where the preview could
        // not be built.
        String message = field_22787 != null && field_22787.field_1687 != null
                ? (en() ? "3D model unavailable" : "Modèle indisponible")
                : (en() ? "Available in game" : "Disponible en jeu");
        ctx.method_25300(field_22793, message, x + w / 2, y + h / 2, 0xFF94A3B8);
        ctx.method_25300(field_22793, "◉", x + w / 2, y + h / 2 - 20, 0xFF7DD3FC);
    }

    private void renderIdentityAndMoves(class_332 ctx, int x, int y, int w, int h) {
        int pad = 9;
        int curY = y + 8;
        
        // 1. Identity (Top)
        String name = !pokemon.nickname.isBlank() ? pokemon.nickname : displaySpecies(pokemon.species);
        ctx.method_51433(field_22793, "§l" + field_22793.method_27523(name, w - pad * 2), x + pad, curY, 0xFFFFFFFF, false);
        curY += 14;
        
        drawPair(ctx, x + pad, curY, en() ? "Level" : "Niveau", Integer.toString(pokemon.level), w - pad * 2);
        curY += 12;
        
        // The form row is hidden when the form is null, blank or "normal".
        if (pokemon.form != null && !pokemon.form.isBlank() && !"normal".equalsIgnoreCase(pokemon.form)) {
            drawPair(ctx, x + pad, curY, en() ? "Form" : "Forme", pokemon.form, w - pad * 2);
            curY += 12;
        }

        String trainer = pokemon.originalTrainer != null && !pokemon.originalTrainer.isBlank() ? pokemon.originalTrainer : (en() ? "Unknown" : "Inconnu");
        drawPair(ctx, x + pad, curY, en() ? "OT (DO)" : "Dresseur d'Origine", trainer, w - pad * 2);
        curY += 12;
        
        if (pokemon.ability != null && !pokemon.ability.isBlank()) {
            drawPair(ctx, x + pad, curY, en() ? "Ability" : "Talent", pokemon.ability, w - pad * 2);
            curY += 12;
        }
        
        if (pokemon.nature != null && !pokemon.nature.isBlank()) {
            drawPair(ctx, x + pad, curY, en() ? "Nature" : "Nature", pokemon.nature, w - pad * 2);
            curY += 12;
        }

        String item = pokemon.heldItemName != null && !pokemon.heldItemName.isBlank() ? pokemon.heldItemName : (en() ? "None" : "Aucun");
        drawPair(ctx, x + pad, curY, en() ? "Held Item" : "Objet tenu", item, w - pad * 2);
        curY += 12;

        if (pokemon.teraType != null && !pokemon.teraType.isBlank()) {
            drawPair(ctx, x + pad, curY, en() ? "Tera Type" : "Type Téra", pokemon.teraType, w - pad * 2);
            curY += 12;
        }
        
        // 2. Moves List (Bottom Left Half)
        curY += 2;
        ctx.method_25294(x + pad, curY, x + w - pad, curY + 1, 0xFF24344D); // subtle separator
        curY += 6;
        
        ctx.method_51433(field_22793, "§b§l" + (en() ? "Attacks / Moves" : "Attaques"), x + pad, curY, 0xFF38BDF8, false);
        curY += 12;
        
        int moveSlotH = 14;
        List<String> moves = pokemon.moves != null ? pokemon.moves : List.of();
        // Always lays out four move slots. Missing or blank moves show a dash, and the loop stops
        // at the first slot that would cross the card's bottom edge.
        for (int i = 0; i < 4; i++) {
            int moveY = curY + i * (moveSlotH + 3);
            if (moveY + moveSlotH > y + h - 4) break;
            
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + pad, moveY, w - pad * 2, moveSlotH, 3, 0x600F172A, 0x3038BDF8, 1);
            if (i < moves.size() && !moves.get(i).isBlank()) {
                String moveName = PokemonTeamView.moveName(moves.get(i));
                ctx.method_51433(field_22793, "§3✦ §f" + field_22793.method_27523(moveName, w - pad * 2 - 16), x + pad + 4, moveY + 3, 0xFFFFFFFF, false);
            } else {
                ctx.method_51433(field_22793, "§8• —", x + pad + 4, moveY + 3, 0xFF64748B, false);
            }
        }
    }

    private void renderStatsAndTraining(class_332 ctx, int x, int y, int w, int h) {
        int pad = 9;
        int curY = y + 8;
        
        ctx.method_51433(field_22793, "§6§l" + (en() ? "Combat & Training Stats" : "Statistiques & Entraînement"), x + pad, curY, 0xFFFFB830, false);
        curY += 15;
        
        // Stats Header
        int statLabelW = 42;
        int valW = 28;
        // The width left after the label and value columns and 12 px of spacing is split between
        // the IV and EV columns. The EV column takes the odd pixel.
        int ivBarW = (w - pad * 2 - statLabelW - valW - 12) / 2;
        int evBarW = w - pad * 2 - statLabelW - valW - 12 - ivBarW;
        
        int col1 = x + pad;
        int col2 = col1 + statLabelW;
        int col3 = col2 + valW + 4;
        int col4 = col3 + ivBarW + 4;
        
        ctx.method_51433(field_22793, "§8STAT", col1, curY, 0xFF64748B, false);
        ctx.method_51433(field_22793, "§8VAL", col2, curY, 0xFF64748B, false);
        ctx.method_51433(field_22793, "§8IV", col3, curY, 0xFF64748B, false);
        ctx.method_51433(field_22793, "§8EV", col4, curY, 0xFF64748B, false);
        curY += 10;
        
        ctx.method_25294(x + pad, curY, x + w - pad, curY + 1, 0x4038BDF8);
        curY += 5;
        
        int rowH = 17;
        int totalIv = 0;
        int totalEv = 0;
        for (int i = 0; i < STAT_DEFS.size(); i++) {
            StatDef def = STAT_DEFS.get(i);
            int rowY = curY + i * rowH;
            // Stops adding rows once a row would enter the 28 px kept at the bottom for the totals
            // line.
            if (rowY + rowH > y + h - 28) break; // Prevent vertical overflow
            
            int val = getStatValue(def.key);
            // A stat missing from the IV or EV map counts as 0, in the row and in the totals.
            int iv = pokemon.ivs != null ? pokemon.ivs.getOrDefault(def.key, 0) : 0;
            int ev = pokemon.evs != null ? pokemon.evs.getOrDefault(def.key, 0) : 0;
            totalIv += iv;
            totalEv += ev;
            
            // Zebra striping for rows
            if (i % 2 == 1) {
                ctx.method_25294(x + pad - 2, rowY - 1, x + w - pad + 2, rowY + rowH - 2, 0x18FFFFFF);
            }
            
            // Stat Name
            String label = en() ? def.labelEn : def.labelFr;
            ctx.method_51433(field_22793, label, col1, rowY + 1, 0xFF94A3B8, false);
            
            // Stat Value
            String valStr = pokemon.statsKnown && val > 0 ? Integer.toString(val) : "—";
            ctx.method_51433(field_22793, valStr, col2, rowY + 1, 0xFFFFFFFF, false);
            
            // IV Display & Bar (0-31 scale)
            String ivStr = Integer.toString(iv);
            int ivCol = iv == 31 ? 0xFFFFB830 : (iv >= 25 ? 0xFF38BDF8 : 0xFF94A3B8);
            ctx.method_51433(field_22793, ivStr, col3, rowY + 1, ivCol, false);
            
            int ivBarX = col3 + 14;
            // The bar is never narrower than 12 px, even when the column is smaller than that.
            int ivBarInternalW = Math.max(12, ivBarW - 16);
            ctx.method_25294(ivBarX, rowY + 3, ivBarX + ivBarInternalW, rowY + 6, 0xFF11192A);
            // The fill is proportional to 31, and any non-zero IV shows at least 1 px. For
            // example, a 12 px bar with IV 1 gives 12 * 1 / 31 = 0, which is raised to 1. A maxed
            // IV is drawn in gold.
            ctx.method_25294(ivBarX, rowY + 3, ivBarX + Math.max(iv > 0 ? 1 : 0, ivBarInternalW * iv / 31), rowY + 6, iv == 31 ? 0xFFFFB830 : 0xFF38BDF8);
            
            // EV Display & Bar (0-252 scale)
            String evStr = Integer.toString(ev);
            int evCol = ev == 252 ? 0xFFFFB830 : (ev > 0 ? 0xFF10B981 : 0xFF64748B);
            ctx.method_51433(field_22793, evStr, col4, rowY + 1, evCol, false);
            
            int evBarX = col4 + 20;
            int evBarInternalW = Math.max(12, evBarW - 22);
            ctx.method_25294(evBarX, rowY + 3, evBarX + evBarInternalW, rowY + 6, 0xFF11192A);
            // Same rule on a 0..252 scale: 252 is drawn gold, and a small non-zero EV still shows
            // 1 px.
            ctx.method_25294(evBarX, rowY + 3, evBarX + Math.max(ev > 0 ? 1 : 0, evBarInternalW * ev / 252), rowY + 6, ev == 252 ? 0xFFFFB830 : 0xFF10B981);
        }
        
        curY += STAT_DEFS.size() * rowH + 2;
        ctx.method_25294(x + pad, curY, x + w - pad, curY + 1, 0xFF24344D); // separator
        curY += 5;
        
        // Total aggregation sums
        int maxIvs = 6 * 31; // 186
        int maxEvs = 510;
        // Integer division rounds down: 93 of 186 IV points shows 50%.
        int ivPercent = totalIv * 100 / maxIvs;
        
        String totalIvStr = "Σ IV : §f" + totalIv + "/" + maxIvs + " §7(" + ivPercent + "%)";
        ctx.method_51433(field_22793, totalIvStr, col1, curY, 0xFFFFB830, false);
        
        String totalEvStr = "Σ EV : §f" + totalEv + "/" + maxEvs;
        ctx.method_51433(field_22793, totalEvStr, col3, curY, 0xFF10B981, false);
    }

    private void renderCompactDetails(class_332 ctx, int x, int y, int w, int h) {
        // Simple fallback list of text details (for narrow panels)
        int pad = 8;
        int curY = y + 8;
        
        String name = !pokemon.nickname.isBlank() ? pokemon.nickname : displaySpecies(pokemon.species);
        ctx.method_51433(field_22793, "§l" + field_22793.method_27523(name, w - pad * 2), x + pad, curY, 0xFFFFFFFF, false);
        curY += 14;
        
        drawPair(ctx, x + pad, curY, en() ? "Level" : "Niveau", Integer.toString(pokemon.level), w - pad * 2);
        curY += 12;
        
        if (pokemon.originalTrainer != null && !pokemon.originalTrainer.isBlank()) {
            drawPair(ctx, x + pad, curY, en() ? "OT (DO)" : "DO", pokemon.originalTrainer, w - pad * 2);
            curY += 12;
        }
        
        if (pokemon.ability != null && !pokemon.ability.isBlank()) {
            drawPair(ctx, x + pad, curY, en() ? "Ability" : "Talent", pokemon.ability, w - pad * 2);
            curY += 12;
        }
        
        if (pokemon.nature != null && !pokemon.nature.isBlank()) {
            drawPair(ctx, x + pad, curY, en() ? "Nature" : "Nature", pokemon.nature, w - pad * 2);
            curY += 12;
        }

        // The compact view sums every entry in the IV and EV maps rather than going through
        // STAT_DEFS.
        int totalIv = pokemon.ivs != null ? pokemon.ivs.values().stream().mapToInt(Integer::intValue).sum() : 0;
        drawPair(ctx, x + pad, curY, "IV Total", totalIv + "/186 (" + (totalIv * 100 / 186) + "%)", w - pad * 2);
        curY += 12;
        
        int totalEv = pokemon.evs != null ? pokemon.evs.values().stream().mapToInt(Integer::intValue).sum() : 0;
        drawPair(ctx, x + pad, curY, "EV Total", totalEv + "/510", w - pad * 2);
    }

    /**
     * Maps a StatDef key to the matching field of the Pokémon. An unknown key returns 0, which the
     * table shows as a dash.
     */
    private int getStatValue(String key) {
        return switch (key) {
            case "hp" -> pokemon.maxHp;
            case "attack" -> pokemon.attack;
            case "defense" -> pokemon.defense;
            case "special_attack" -> pokemon.specialAttack;
            case "special_defense" -> pokemon.specialDefense;
            case "speed" -> pokemon.speed;
            default -> 0;
        };
    }

    /**
     * Draws the label on the left and the value right-aligned to x + width. The value is clipped
     * to the room left after the label and 8 px, but never to less than 18 px, so on narrow rows a
     * long value can overlap the label.
     */
    private void drawPair(class_332 ctx, int x, int y, String label, String value, int width) {
        ctx.method_51433(field_22793, label, x, y, 0xFF94A3B8, false);
        // A null value is drawn as an empty string.
        String clipped = field_22793.method_27523(value == null ? "" : value, Math.max(18, width - field_22793.method_1727(label) - 8));
        ctx.method_51433(field_22793, clipped, x + width - field_22793.method_1727(clipped), y, 0xFFFFFFFF, false);
    }

    /**
     * Drops a namespace prefix before the first colon: "ns:pikachu" becomes "pikachu". When the
     * colon is the last character, the trimmed string is passed on unchanged.
     */
    private String displaySpecies(String raw) {
        String out = raw == null ? "" : raw.trim();
        int separator = out.indexOf(':');
        if (separator >= 0 && separator + 1 < out.length()) out = out.substring(separator + 1);
        return PokemonTeamView.speciesName(out);
    }

    @Override
    public void method_25432() {
        // The preview is closed when the screen is removed.
        if (preview != null) preview.close();
        preview = null;
        super.method_25432();
    }

    @Override
    public void method_25419() {
        // Returns to the screen that opened this one instead of closing to the game.
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty: the scrim drawn in render replaces the default background
    }

    /**
     * Aims for a 340..740 by 250..410 panel, then caps it at the screen size minus 4. A 300 px
     * wide screen therefore gets a 296 px panel at x = 2, and an 800 px screen gets 740 px at x =
     * 30.
     */
    private Layout layout() {
        int w = Math.max(340, Math.min(740, field_22789 - 12));
        int h = Math.max(250, Math.min(410, field_22790 - 10));
        w = Math.min(w, Math.max(1, field_22789 - 4));
        h = Math.min(h, Math.max(1, field_22790 - 4));
        return new Layout((field_22789 - w) / 2, (field_22790 - h) / 2, w, h);
    }

    private record Layout(int x, int y, int w, int h) {}

    /**
     * key must match a getStatValue case and the keys of the IV and EV maps, or the row shows a
     * dash and zeros.
     */
    private record StatDef(String labelFr, String labelEn, String key, int color) {}
}
