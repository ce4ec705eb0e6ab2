/*
 * Lets the user pick a morph appearance from a paged grid and store it in AdminMagicState.
 * Initialisation builds two entry lists: Cobblemon species from the bridge, and vanilla registry
 * ids in the minecraft namespace other than player. rebuild copies the active tab's entries that
 * match the search text into filtered. Render and click handling place cards with the same
 * geometry, and slot 0 is always a "Normal" card that sits in front of filtered. Scrolling moves
 * firstRow, which rebuild and the scroll handler keep within maxFirstRow.
 */
package net.velneza.adminmagic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Scrolling selector for morph appearances.
 *
 * <p>Cobblemon species and vanilla mobs are listed in separate tabs and browsed
 * as a paged grid of cards.</p>
 */
public final class AdminMagicMorphScreen extends class_437 {
    /**
     * A page shows 3 columns by 4 rows, so 12 cards; firstRow counts rows, not cards.
     */
    private static final int COLUMNS = 3;
    private static final int VISIBLE_ROWS = 4;

    private enum Tab { COBBLEMON, VANILLA }

    /**
     * kind is "COBBLEMON", "VANILLA" or "NORMAL"; drawCard highlights a card only when kind and id
     * equal the strings AdminMagicState reports as selected.
     */
    private record Entry(String kind, String id, String label) {}

    private final List<Entry> pokemon = new ArrayList<>();
    private final List<Entry> vanilla = new ArrayList<>();
    /**
     * Grid slot i shows filtered.get(i - 1), because slot 0 is taken by the Normal card, which is
     * never stored here.
     */
    private final List<Entry> filtered = new ArrayList<>();

    private class_342 search;
    private Tab tab = Tab.COBBLEMON;
    /**
     * Index of the top visible row.
     */
    private int firstRow;

    private int panelX, panelY, panelW, panelH;
    private int cardW;

    public AdminMagicMorphScreen() {
        super(class_2561.method_43470("Morph"));
    }

    @Override
    protected void method_25426() {
        // Both lists are cleared first so that running initialisation again does not duplicate
        // entries.
        pokemon.clear();
        for (String species : PokeventCobblemonBridge.getAvailableSpeciesList()) {
            // Species keep the bridge's order; only the vanilla list is sorted below.
            pokemon.add(new Entry("COBBLEMON", species.toLowerCase(Locale.ROOT), prettify(species)));
        }

        vanilla.clear();
        for (class_2960 id : class_7923.field_41177.method_10235()) {
            if ("minecraft".equals(id.method_12836()) && !"player".equals(id.method_12832())) {
                vanilla.add(new Entry("VANILLA", id.toString(), prettify(id.method_12832())));
            }
        }
        vanilla.sort(Comparator.comparing(Entry::label, String.CASE_INSENSITIVE_ORDER));

        // Panel size is the screen size minus a 24 px margin, clamped to 300..500 wide and
        // 280..390 high. Example: width 427 gives panelW 403, panelX 12 and cardW (403 - 24) / 3 =
        // 126.
        panelW = Math.min(500, Math.max(300, field_22789 - 24));
        panelH = Math.min(390, Math.max(280, field_22790 - 24));
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;
        cardW = (panelW - 24) / COLUMNS;

        search = new class_342(field_22793, panelX + 12, panelY + 58, panelW - 130, 20,
                class_2561.method_43470("Search morph"));
        search.method_47404(class_2561.method_43470(LanguageUtil.isEnglish()
                ? "Search Pokémon or entity..." : "Rechercher un Pokémon ou une entité..."));
        // Every text change re-filters the list immediately.
        search.method_1863(value -> rebuild());
        method_37063(search);
        rebuild();
    }

    private void rebuild() {
        // A null field counts as an empty query, which keeps every entry. Otherwise the trimmed,
        // lowercased text must occur in the lowercased label or in the id.
        String query = search == null ? "" : search.method_1882().trim().toLowerCase(Locale.ROOT);
        filtered.clear();
        List<Entry> source = tab == Tab.COBBLEMON ? pokemon : vanilla;
        for (Entry entry : source) {
            if (!query.isEmpty()
                    && !entry.label.toLowerCase(Locale.ROOT).contains(query)
                    && !entry.id.contains(query)) continue;
            filtered.add(entry);
        }
        // Shrinks firstRow when the filter removes rows. Example: 5 matches make 6 slots, which is
        // 2 rows, so maxFirstRow is 0 and the view jumps back to the top.
        firstRow = Math.min(firstRow, maxFirstRow());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xB0000000);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0151A26);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + 2, 0xFFFF55CC);
        context.method_25303(field_22793, "§d§lMORPH §7— " + (LanguageUtil.isEnglish()
                ? "appearance selection" : "sélection d'entité"), panelX + 12, panelY + 10, 0xFFFFFFFF);

        drawTab(context, panelX + 12, panelY + 29, 112, "Pokémon", tab == Tab.COBBLEMON, mouseX, mouseY);
        drawTab(context, panelX + 130, panelY + 29, 112, LanguageUtil.isEnglish()
                ? "Vanilla mobs" : "Entités vanilla", tab == Tab.VANILLA, mouseX, mouseY);
        if (tab == Tab.COBBLEMON) drawShinyToggle(context, mouseX, mouseY);

        int gridY = panelY + 85;
        int start = firstRow * COLUMNS;
        // total counts the Normal card as well, so index runs from 0 to filtered.size().
        int total = filtered.size() + 1; // normal morph occupies the first slot
        for (int visible = 0; visible < COLUMNS * VISIBLE_ROWS; visible++) {
            int index = start + visible;
            if (index >= total) break;
            // Columns are cardW + 4 apart, and rows are 47 apart for 41-pixel cards, leaving a
            // 6-pixel gap between rows.
            int x = panelX + 8 + (visible % COLUMNS) * (cardW + 4);
            int y = gridY + (visible / COLUMNS) * 47;
            if (index == 0) drawCard(context, x, y, new Entry("NORMAL", "NORMAL", "Normal"), mouseX, mouseY);
            else drawCard(context, x, y, filtered.get(index - 1), mouseX, mouseY);
        }

        // The counter shows the top row's position out of maxFirstRow + 1 scroll positions, not
        // page numbers.
        context.method_25300(field_22793, (LanguageUtil.isEnglish()
                ? "Scroll to browse" : "Molette pour parcourir") + " · " + (firstRow + 1) + "/" + (maxFirstRow() + 1),
                panelX + panelW / 2, panelY + panelH - 18, 0xFF9AA7BC);
        // Called last so the search box is drawn on top of the panel.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void drawTab(class_332 context, int x, int y, int w, String text, boolean active, int mx, int my) {
        boolean hover = inside(mx, my, x, y, w, 22);
        context.method_25294(x, y, x + w, y + 22, active ? 0xCC7A286B : (hover ? 0xCC263248 : 0xCC1B2332));
        context.method_25300(field_22793, text, x + w / 2, y + 7, 0xFFFFFFFF);
    }

    private void drawShinyToggle(class_332 context, int mouseX, int mouseY) {
        int x = panelX + panelW - 106;
        int y = panelY + 58;
        boolean active = AdminMagicState.isSelectedMorphShiny();
        boolean hover = inside(mouseX, mouseY, x, y, 94, 20);
        context.method_25294(x, y, x + 94, y + 20, active ? 0xCC8A6A14 : (hover ? 0xCC263248 : 0xCC1B2332));
        context.method_25300(field_22793, "§e✦ §fShiny: " + (active ? "§aON" : "§7OFF"),
                x + 47, y + 6, 0xFFFFFFFF);
    }

    private void drawCard(class_332 context, int x, int y, Entry entry, int mx, int my) {
        boolean normal = "NORMAL".equals(entry.kind);
        // The Normal card uses its own flag; every other card needs both kind and id to match.
        boolean selected = normal ? AdminMagicState.isNormalMorphSelected()
                : entry.kind.equals(AdminMagicState.getSelectedMorphKind())
                && entry.id.equals(AdminMagicState.getSelectedMorphId());
        boolean hover = inside(mx, my, x, y, cardW, 41);
        context.method_25294(x, y, x + cardW, y + 41, selected ? 0xCC7A286B : (hover ? 0xCC263248 : 0xCC1B2332));
        context.method_25303(field_22793, normal ? "§f◌" : "COBBLEMON".equals(entry.kind) ? "§d◆" : "§b◆", x + 7, y + 7, 0xFFFFFFFF);
        // The label is given a width of cardW - 30 next to the icon, never less than 30 pixels.
        context.method_25303(field_22793, field_22793.method_27523(entry.label, Math.max(30, cardW - 30)), x + 23, y + 7, 0xFFFFFFFF);
        if (!normal) {
            context.method_25303(field_22793, field_22793.method_27523(entry.id, Math.max(30, cardW - 14)), x + 7, y + 24, 0xFF8290A8);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Switching tabs resets firstRow to 0 before rebuilding, so the new tab opens at its
            // top row.
            if (inside(mouseX, mouseY, panelX + 12, panelY + 29, 112, 22)) { tab = Tab.COBBLEMON; firstRow = 0; rebuild(); return true; }
            if (inside(mouseX, mouseY, panelX + 130, panelY + 29, 112, 22)) { tab = Tab.VANILLA; firstRow = 0; rebuild(); return true; }
            // The hit box matches drawShinyToggle and only works on the Cobblemon tab, where the
            // toggle is drawn.
            if (tab == Tab.COBBLEMON && inside(mouseX, mouseY, panelX + panelW - 106, panelY + 58, 94, 20)) {
                AdminMagicState.toggleSelectedMorphShiny();
                return true;
            }

            // This hit test repeats the layout math from method_25394; a change to either one has
            // to be made in both.
            int start = firstRow * COLUMNS;
            int total = filtered.size() + 1;
            int gridY = panelY + 85;
            for (int visible = 0; visible < COLUMNS * VISIBLE_ROWS; visible++) {
                int index = start + visible;
                if (index >= total) break;
                int x = panelX + 8 + (visible % COLUMNS) * (cardW + 4);
                int y = gridY + (visible / COLUMNS) * 47;
                if (!inside(mouseX, mouseY, x, y, cardW, 41)) continue;
                if (index == 0) AdminMagicState.selectNormalMorph();
                else {
                    Entry entry = filtered.get(index - 1);
                    AdminMagicState.selectMorph(entry.kind, entry.id);
                }
                // Picking a card closes the screen.
                method_25419();
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (verticalAmount != 0) {
            // Each notch moves exactly one row whatever its size; a negative amount moves down.
            // The result is clamped to 0..maxFirstRow.
            firstRow = Math.max(0, Math.min(maxFirstRow(), firstRow + (verticalAmount < 0 ? 1 : -1)));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private int maxFirstRow() {
        // Rounds (filtered.size() + 1) / 3 up. Example: 13 matches make 14 slots, which is 5 rows,
        // so the top row can be 0 or 1.
        int rows = ((filtered.size() + 1) + COLUMNS - 1) / COLUMNS;
        return Math.max(0, rows - VISIBLE_ROWS);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) { }

    /**
     * Returns false so the game keeps running while the screen is open.
     */
    @Override
    public boolean method_25421() { return false; }

    /**
     * Turns underscores and hyphens into spaces and capitalises only the first character, so
     * "mr_mime" becomes "Mr mime". If nothing is left after trimming, raw is returned unchanged.
     */
    private static String prettify(String raw) {
        String value = raw.replace('_', ' ').replace('-', ' ').trim();
        if (value.isEmpty()) return raw;
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Half-open rectangle test: the left and top edges count, the right and bottom edges do not.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
