/*
 * Shared drawing helpers and JSON readers for the PokeAdventure screens: a colour palette, a
 * centred dialog frame sized from the screen, a top header, a resource bar, panels, progress bars
 * and a footer. Player data arrives as a JsonObject, and the lenient getInt/getString/getBool
 * readers turn missing, null or malformed fields into defaults instead of throwing. MachineCost
 * turns a cost into resource/amount lines, and affordable, drawCostLines and costChips compare
 * those lines with the player's holdings, where the column "iron" counts ingots plus ore. Repair
 * and upgrade costs are looked up through PokeAdventureLaboratoryCatalog.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class PokeAdventureUi {

    /** Palette : fond sombre, accent vert, or. */
    public static final int BG = 0xFF0E0E14;
    public static final int HEADER_BG = 0xFF141B2E;
    public static final int HEADER_LINE = 0xFF2E7D32;
    public static final int PANEL_BG = 0xFF141420;
    public static final int PANEL_BORDER = 0xFF2C2C42;
    public static final int ACCENT = 0xFF4CAF50;
    public static final int GOLD = 0xFFFFCA28;
    public static final int TEXT_DIM = 0xFF8A8AA0;
    public static final int TEXT_MAIN = 0xFFECECF4;

    /**
     * Matches drawDialogFrame, where the header band and its accent line end 27 pixels below the
     * frame top.
     */
    public static final int DIALOG_HEADER_H = 27;

    /** Cadre du dialogue, centré à l'écran. */
    public static int frameW(int sw) { return Math.max(540, Math.min(sw - 16, (int) (sw * 0.85f))); }
    /**
     * Same rule for height: sh = 480 gives min(456, 360) = 360, and sh = 400 gives 300, raised to
     * 320.
     */
    public static int frameH(int sh) { return Math.max(320, Math.min(sh - 24, (int) (sh * 0.75f))); }
    public static int frameX(int sw) { return (sw - frameW(sw)) / 2; }
    public static int frameY(int sh) { return (sh - frameH(sh)) / 2; }
    /**
     * Content is inset 12 pixels on each side, so its width is the frame width minus 24.
     */
    public static int contentX(int sw) { return frameX(sw) + 12; }
    public static int contentW(int sw) { return frameW(sw) - 24; }

    private PokeAdventureUi() {}

    /** Conteneur de dialogue standard : panneau arrondi + titre centré. */
    public static void drawDialogFrame(class_332 ctx, class_327 tr, int fx, int fy, int fw, int fh, String title, int accent) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, fx, fy, fw, fh, 8, 0xFA0E121E, accent, 2);
        // The header band is inset 2 pixels from the left, right and top edges and spans fy + 2 to
        // fy + 26, with a 1-pixel accent strip directly below it.
        ctx.method_25294(fx + 2, fy + 2, fx + fw - 2, fy + 26, HEADER_BG);
        ctx.method_25294(fx + 2, fy + 26, fx + fw - 2, fy + 27, accent);
        ctx.method_25300(tr, title, fx + fw / 2, fy + 9, GOLD);
    }

    public static void drawFrameContainer(class_332 ctx, class_327 tr, int sw, int sh, String title, int accent) {
        drawDialogFrame(ctx, tr, frameX(sw), frameY(sh), frameW(sw), frameH(sh), title, accent);
    }

    public static void drawHeader(class_332 ctx, class_327 tr, int sw, String title, String rightText) {
        // A 30-pixel band with a 1-pixel line at y = 30; drawResourceBar starts at y = 36, below
        // it.
        ctx.method_25294(0, 0, sw, 30, HEADER_BG);
        ctx.method_25294(0, 30, sw, 31, HEADER_LINE);
        ctx.method_25300(tr, title, sw / 2, 11, GOLD);
        if (rightText != null && !rightText.isEmpty()) {
            // Right-aligned with an 8-pixel margin: x = sw minus the text width minus 8. It is
            // skipped for null or empty text.
            ctx.method_51433(tr, rightText, sw - tr.method_1727(rightText) - 8, 11, TEXT_DIM, false);
        }
    }

    private static class ResourceChip {
        final class_2960 icon;
        final String label;

        ResourceChip(String id, String label) {
            // The icon path is built from the id, so "pokedollars" resolves to
            // textures/gui/icons/pokedollars.png in the "velneza" namespace.
            this.icon = class_2960.method_60655("velneza", "textures/gui/icons/" + id + ".png");
            this.label = label;
        }
    }

    /**
     * Always returns 58, the y just below the bar, even when data is null, so content laid out
     * beneath does not move while data loads.
     */
    public static int drawResourceBar(class_332 ctx, class_327 tr, int sw, JsonObject data) {
        int y = 36;
        if (data == null) {
            return y + 22;
        }
        // Each label is a § colour code followed by the count; a missing or unreadable key shows 0
        // through getInt.
        ResourceChip[] chips = {
                new ResourceChip("pokedollars", "§6" + getInt(data, "pokedollars")),
                new ResourceChip("energy_natural", "§a" + getInt(data, "energy_natural")),
                new ResourceChip("apricorns_red", "§c" + getInt(data, "apricorns_red")),
                new ResourceChip("apricorns_blue", "§9" + getInt(data, "apricorns_blue")),
                new ResourceChip("apricorns_green", "§2" + getInt(data, "apricorns_green")),
                new ResourceChip("ores_iron", "§7" + getInt(data, "ores_iron")),
                new ResourceChip("iron_ingots", "§8" + getInt(data, "iron_ingots")),
                new ResourceChip("pokeballs_standard", "§f" + getInt(data, "pokeballs_standard")),
                new ResourceChip("pokeballs_super", "§b" + getInt(data, "pokeballs_super")),
                new ResourceChip("pokeballs_hyper", "§e" + getInt(data, "pokeballs_hyper"))
        };
        // The total width adds 20 plus the label width plus a 5-pixel gap per chip, then removes
        // the trailing gap. With ten 10-pixel labels that is 10 × 35 − 5 = 345.
        int totalW = 0;
        int gap = 5;
        for (ResourceChip c : chips) {
            totalW += 20 + tr.method_1727(c.label) + gap;
        }
        totalW -= gap;
        // The bar is centred, but x is clamped to 4, so a bar wider than the screen starts near
        // the left edge instead of at negative x.
        int x = Math.max(4, (sw - totalW) / 2);
        for (ResourceChip c : chips) {
            // The 20 extra pixels cover the 12-pixel icon at x + 4 and the label offset at x + 18,
            // leaving 2 pixels after the text.
            int cw = 20 + tr.method_1727(c.label);
            ModernRenderer.drawRoundedRect(ctx, x, y, cw, 16, 5, 0xFF1A1A2A);
            ctx.method_25290(c.icon, x + 4, y + 2, 0.0F, 0.0F, 12, 12, 12, 12);
            ctx.method_51433(tr, c.label, x + 18, y + 4, TEXT_MAIN, false);
            x += cw + gap;
        }
        return y + 22;
    }

    /**
     * Returns the y where panel content should start: y + 22 below a title and its separator line,
     * or y + 6 without a title.
     */
    public static int drawPanel(class_332 ctx, class_327 tr, int x, int y, int pw, int ph, String title, int border) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, pw, ph, 6, PANEL_BG, border, 1);
        if (title != null && !title.isEmpty()) {
            ctx.method_51433(tr, title, x + 8, y + 6, GOLD, false);
            ctx.method_25294(x + 6, y + 17, x + pw - 6, y + 18, PANEL_BORDER);
            return y + 22;
        }
        return y + 6;
    }

    public static int drawPanel(class_332 ctx, class_327 tr, int x, int y, int pw, int ph, String title) {
        return drawPanel(ctx, tr, x, y, pw, ph, title, PANEL_BORDER);
    }

    public static void drawProgressBar(class_332 ctx, class_327 tr, int x, int y, int pw, int ph, int cur, int max, int color) {
        ModernRenderer.drawRoundedRect(ctx, x, y, pw, ph, 3, 0xFF0A0A12);
        // The fill spans the inner pw − 2 pixels in proportion to cur/max. cur is capped at max,
        // and the long multiply avoids int overflow. For example, pw = 102, cur = 30 and max = 60
        // give 100 × 30 / 60 = 50. When max ≤ 0 nothing is filled.
        int filled = max <= 0 ? 0 : Math.min(pw - 2, (int) ((long) (pw - 2) * Math.min(cur, max) / max));
        // A negative cur yields a negative width, which this check skips.
        if (filled > 0) {
            ModernRenderer.drawRoundedRect(ctx, x + 1, y + 1, filled, ph - 2, 3, color);
        }
        // The "cur / max" text is drawn only on bars at least 10 tall, offset by (ph − 8) / 2,
        // which is 3 for ph = 14.
        if (ph >= 10) {
            String txt = cur + " / " + max;
            ctx.method_25300(tr, txt, x + pw / 2, y + (ph - 8) / 2, 0xFFFFFFFF);
        }
    }

    public static void drawFooter(class_332 ctx, class_327 tr, int sw, int sh, String hint) {
        // An 18-pixel strip along the bottom edge, with the hint centred 13 pixels above the
        // bottom.
        ctx.method_25294(0, sh - 18, sw, sh, 0xFF0A0A12);
        ctx.method_25300(tr, hint, sw / 2, sh - 13, TEXT_DIM);
    }

    public static int getInt(JsonObject obj, String key) {
        return getInt(obj, key, 0);
    }

    /**
     * A boolean reads as 1 or 0, and a number is read through Gson's getAsInt, which also parses
     * numeric strings such as "12". Null input, a missing key, JSON null or any exception, such as
     * from an array or a non-numeric string, returns base.
     */
    public static int getInt(JsonObject obj, String key, int base) {
        try {
            if (obj != null && obj.has(key) && !obj.get(key).isJsonNull()) {
                com.google.gson.JsonElement el = obj.get(key);
                if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean()) {
                    return el.getAsBoolean() ? 1 : 0;
                }
                return el.getAsInt();
            }
        } catch (Exception ignored) {
        }
        return base;
    }

    public static String getString(JsonObject obj, String key) {
        return getString(obj, key, "");
    }

    /**
     * Numbers and booleans come back as their text. Arrays and objects throw inside getAsString
     * and fall back to base.
     */
    public static String getString(JsonObject obj, String key, String base) {
        try {
            if (obj != null && obj.has(key) && !obj.get(key).isJsonNull()) {
                return obj.get(key).getAsString();
            }
        } catch (Exception ignored) {
        }
        return base;
    }

    public static boolean getBool(JsonObject obj, String key) {
        return getBool(obj, key, false);
    }

    /**
     * A boolean is read directly, and a number counts as true only when it equals 1. The string
     * "true" fails getAsInt and returns def.
     */
    public static boolean getBool(JsonObject obj, String key, boolean def) {
        try {
            if (obj != null && obj.has(key) && !obj.get(key).isJsonNull()) {
                com.google.gson.JsonElement el = obj.get(key);
                if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean()) {
                    return el.getAsBoolean();
                }
                return el.getAsInt() == 1;
            }
        } catch (Exception ignored) {
        }
        return def;
    }

    /** Coût d'une opération, en lignes ressource/quantité. */
    public static class MachineCost {
        public record Line(String column, int amount) {}

        public final int pokedollars;
        public final int iron;
        private final java.util.List<Line> lines;

        /**
         * Only positive amounts below Integer.MAX_VALUE become lines. pokedollars =
         * Integer.MAX_VALUE is still stored and makes known() false, which signals a cost not yet
         * available. For example, new MachineCost(0, 5) has the single line ("iron", 5).
         */
        public MachineCost(int pokedollars, int iron) {
            this.pokedollars = pokedollars;
            this.iron = iron;
            java.util.List<Line> out = new java.util.ArrayList<>();
            if (pokedollars > 0 && pokedollars < Integer.MAX_VALUE) out.add(new Line("pokedollars", pokedollars));
            if (iron > 0 && iron < Integer.MAX_VALUE) out.add(new Line("iron", iron));
            lines = java.util.List.copyOf(out);
        }

        /**
         * Lines are kept exactly as given. The pokedollars field comes from the "pokedollars"
         * line, or 0 without one. The iron field sums every column starting with "iron" plus
         * "ores_iron", so iron_ingots 3 and ores_iron 2 give iron = 5.
         */
        private MachineCost(java.util.List<Line> exactLines) {
            lines = java.util.List.copyOf(exactLines);
            int dollars = 0;
            int metal = 0;
            for (Line line : lines) {
                if ("pokedollars".equals(line.column())) dollars = line.amount();
                else if (line.column().startsWith("iron") || "ores_iron".equals(line.column())) metal += line.amount();
            }
            pokedollars = dollars;
            iron = metal;
        }

        /**
         * Every key whose value reads as a positive int becomes a line, in key order. Non-numeric
         * values read as 0 and are dropped, and a true boolean becomes an amount of 1.
         */
        public static MachineCost of(JsonObject data) {
            java.util.List<Line> exact = new java.util.ArrayList<>();
            for (String name : data.keySet()) {
                int amount = getInt(data, name);
                if (amount > 0) exact.add(new Line(name, amount));
            }
            return new MachineCost(exact);
        }

        public java.util.List<Line> lines() { return lines; }

        public boolean known() { return pokedollars < Integer.MAX_VALUE; }

        /**
         * Returns false for an unknown cost or at the first line the player cannot cover. The
         * column "iron" is checked against iron_ingots plus ores_iron, and a cost with no lines is
         * affordable.
         */
        public boolean affordable(JsonObject data) {
            if (!known()) return false;
            for (Line line : lines) {
                int have = "iron".equals(line.column())
                        ? getInt(data, "iron_ingots") + getInt(data, "ores_iron")
                        : getInt(data, line.column());
                if (have < line.amount()) return false;
            }
            return true;
        }

        public String summary() {
            // Lines are joined with " · ", for example "100 $ · 5 Iron" in English. A known cost
            // with no lines reads "Free"/"Gratuit".
            if (!known()) return LanguageUtil.isEnglish() ? "Loading…" : "Chargement…";
            StringBuilder out = new StringBuilder();
            for (Line line : lines) {
                if (!out.isEmpty()) out.append(" · ");
                out.append(line.amount()).append(' ').append(PokeAdventureUi.resourceLabel(line.column()));
            }
            return out.isEmpty() ? (LanguageUtil.isEnglish() ? "Free" : "Gratuit") : out.toString();
        }
    }

    /** Affiche une ligne par coût, avec la quantité possédée. */
    public static int drawCostLines(class_332 ctx, class_327 tr, MachineCost cost, JsonObject player, int centerX, int y) {
        // Draws one 10-pixel row per line, green when the owned amount covers it and red
        // otherwise. Returns the y after the last row, so an empty cost returns y unchanged.
        boolean en = LanguageUtil.isEnglish();
        if (!cost.known()) {
            ctx.method_25300(tr, en ? "Loading…" : "Chargement…", centerX, y, TEXT_DIM);
            return y + 10;
        }
        for (MachineCost.Line line : cost.lines()) {
            int owned = owned(player, line.column());
            String text = (en ? "Needs: " : "Requis : ") + line.amount() + " " + resourceLabel(line.column())
                    + (en ? " (Have: " : " (Actuel: ") + owned + ")";
            ctx.method_25300(tr, text, centerX, y, owned >= line.amount() ? 0xFF81C784 : 0xFFEF5350);
            y += 10;
        }
        return y;
    }

    /**
     * Applies the same iron rule as affordable, so the red/green colours here agree with
     * affordability.
     */
    public static int owned(JsonObject player, String column) {
        return "iron".equals(column)
                ? getInt(player, "iron_ingots") + getInt(player, "ores_iron")
                : getInt(player, column);
    }

    /**
     * Builds a §-coded string, for example "§a100 $ §7/ §c5 Iron", with green for covered lines
     * and red for short ones.
     */
    public static String costChips(MachineCost cost, JsonObject player) {
        if (!cost.known()) return "§7…";
        StringBuilder out = new StringBuilder();
        for (MachineCost.Line line : cost.lines()) {
            if (!out.isEmpty()) out.append(" §7/ ");
            out.append(owned(player, line.column()) >= line.amount() ? "§a" : "§c")
                    .append(line.amount()).append(' ').append(resourceLabel(line.column()));
        }
        return out.toString();
    }

    /**
     * Columns without a case are returned unchanged as their own label.
     */
    public static String resourceLabel(String column) {
        boolean en = LanguageUtil.isEnglish();
        return switch (column) {
            case "pokedollars" -> "$";
            case "iron" -> en ? "Iron" : "Fer";
            case "iron_ingots" -> en ? "Ingots" : "Lingots";
            case "ores_iron" -> en ? "Ore" : "Minerai";
            case "energy_natural" -> en ? "Energy" : "Énergie";
            case "apricorns_red" -> en ? "Red apr." : "Noigr. R";
            case "apricorns_blue" -> en ? "Blue apr." : "Noigr. B";
            case "apricorns_green" -> en ? "Green apr." : "Noigr. V";
            case "cake_simple_count" -> en ? "Cakes" : "Gâteaux";
            case "ancient_crystals" -> en ? "Crystals" : "Cristaux";
            default -> column;
        };
    }

    public static MachineCost getRepairCost(String type) {
        // Repairs always use tier 1 of the "repairs" section; the upgrade methods below pass the
        // requested tier.
        return PokeAdventureLaboratoryCatalog.cost("repairs", type, 1);
    }
    public static MachineCost getUpgradeCost(String type, int nextTier) {
        return PokeAdventureLaboratoryCatalog.cost("machines", type, nextTier);
    }
    public static MachineCost getAlchemyUpgradeCost(int nextTier) {
        return PokeAdventureLaboratoryCatalog.cost("alchemy", "", nextTier);
    }
    public static MachineCost getKitchenUpgradeCost(int nextTier) {
        return PokeAdventureLaboratoryCatalog.cost("kitchen", "", nextTier);
    }
}
