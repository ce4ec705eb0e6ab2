/*
 * Lets the user pick a disguise source from the players listed by
 * field_22787.method_1562().method_2880(), or pick the "Normal" appearance. Players are sorted by
 * lowercase name, narrowed by the search box, and laid out as a three-by-three grid of cards that
 * scrolls one row at a time. Drawing and click handling compute each card's position with the same
 * formula, so both must change together. A click on a card stores the choice in AdminMagicState
 * and then calls method_25419.
 */
package net.velneza.adminmagic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_640;

public final class AdminMagicChameleonScreen extends class_437 {
    private static final int COLUMNS = 3;
    private static final int VISIBLE_ROWS = 3;

    /**
     * players holds every listed entry; filtered is the searched subset. Card indexes into
     * filtered are offset by one because of the Normal card.
     */
    private final List<class_640> players = new ArrayList<>();
    private final List<class_640> filtered = new ArrayList<>();
    private class_342 search;
    /**
     * Index of the top visible row, kept between 0 and maxFirstRow().
     */
    private int firstRow;
    private int panelX, panelY, panelW, cardW;

    public AdminMagicChameleonScreen() { super(class_2561.method_43470("Chameleon")); }

    /**
     * The player list is rebuilt each time this runs. If field_22787 or its method_1562() is null,
     * the list stays empty and only the Normal card is shown.
     */
    @Override protected void method_25426() {
        players.clear();
        if (field_22787 != null && field_22787.method_1562() != null) {
            players.addAll(field_22787.method_1562().method_2880());
            players.sort(Comparator.comparing(e -> e.method_2966().getName().toLowerCase(Locale.ROOT)));
        }
        // Width is clamped to between 270 and 430. A screen 1000 wide gives 430, so cardW is (430
        // - 24) / 3 = 134. A screen 200 wide still gives 270, wider than the screen.
        panelW = Math.min(430, Math.max(270, field_22789 - 30));
        panelX = (field_22789 - panelW) / 2;
        // The panel is a fixed 250 tall, centred vertically, but never starts above 12.
        panelY = Math.max(12, (field_22790 - 250) / 2);
        cardW = (panelW - 24) / COLUMNS;
        search = new class_342(field_22793, panelX + 12, panelY + 31, panelW - 24, 20,
            class_2561.method_43470(LanguageUtil.isEnglish() ? "Search player" : "Rechercher un joueur"));
        search.method_47404(class_2561.method_43470(LanguageUtil.isEnglish()
            ? "Search a player from this server..."
            : "Rechercher un joueur de ce serveur..."));
        search.method_1863(value -> rebuildFilter());
        method_37063(search);
        rebuildFilter();
    }

    /**
     * Case-insensitive substring match on the name; an empty query keeps everyone. firstRow is
     * clamped again so that a shorter result list does not leave the view past its last row.
     */
    private void rebuildFilter() {
        String query = search == null ? "" : search.method_1882().trim().toLowerCase(Locale.ROOT);
        filtered.clear();
        for (class_640 entry : players) {
            if (!query.isEmpty() && !entry.method_2966().getName().toLowerCase(Locale.ROOT).contains(query)) continue;
            filtered.add(entry);
        }
        firstRow = Math.min(firstRow, maxFirstRow());
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xA8000000);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + 250, 0xF0151A26);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + 2, 0xFF39D6C7);
        context.method_25303(field_22793, "§b§lCHAMELEON §7— " + (LanguageUtil.isEnglish() ? "skin selection" : "sélection d'apparence"),
            panelX + 12, panelY + 10, 0xFFFFFFFF);
        int start = firstRow * COLUMNS;
        // Index 0 is the "Normal" card; players follow from index 1.
        int normalIndex = 0;
        int totalItems = filtered.size() + 1;
        for (int visible = 0; visible < VISIBLE_ROWS * COLUMNS; visible++) {
            int itemIndex = start + visible;
            if (itemIndex >= totalItems) break;
            // Cards are cardW + 4 apart horizontally and 54 apart vertically. For example visible
            // slot 4 is column 1, row 1.
            int x = panelX + 8 + (visible % COLUMNS) * (cardW + 4);
            int y = panelY + 59 + (visible / COLUMNS) * 54;
            if (itemIndex == normalIndex) drawNormalCard(context, x, y, mouseX, mouseY);
            else drawPlayerCard(context, filtered.get(itemIndex - 1), x, y, mouseX, mouseY);
        }
        // The counter shows scroll offsets rather than true pages. With 10 players there are 11
        // items and 4 rows, so maxFirstRow is 1 and the counter reads "1/2" then "2/2".
        int pages = Math.max(1, maxFirstRow() + 1);
        context.method_25300(field_22793,
            (LanguageUtil.isEnglish() ? "Scroll to browse" : "Molette pour parcourir") + " · " + (firstRow + 1) + "/" + pages,
            panelX + panelW / 2, panelY + 228, 0xFF9AA7BC);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void drawNormalCard(class_332 context, int x, int y, int mouseX, int mouseY) {
        boolean hover = inside(mouseX, mouseY, x, y, cardW, 48);
        boolean selected = AdminMagicState.isNormalAppearanceSelected();
        context.method_25294(x, y, x + cardW, y + 48, selected ? 0xCC175F57 : hover ? 0xCC263248 : 0xCC1B2332);
        context.method_25300(field_22793, "§f◌", x + cardW / 2, y + 9, 0xFFFFFFFF);
        context.method_25300(field_22793, "Normal", x + cardW / 2, y + 29, 0xFFFFFFFF);
    }

    private void drawPlayerCard(class_332 context, class_640 entry, int x, int y, int mouseX, int mouseY) {
        // The dashed UUID is cleaned before comparing, so this matches only when
        // getSelectedDisguiseUuid() holds the undashed lowercase form.
        String cleanUuid = clean(entry.method_2966().getId().toString());
        boolean selected = cleanUuid.equals(AdminMagicState.getSelectedDisguiseUuid());
        boolean hover = inside(mouseX, mouseY, x, y, cardW, 48);
        context.method_25294(x, y, x + cardW, y + 48, selected ? 0xCC175F57 : hover ? 0xCC263248 : 0xCC1B2332);
        // Face layer, then hat layer of the skin.
        context.method_25293(entry.method_52810().comp_1626(),
            x + 5, y + 6, 28, 28, 8f, 8f, 8, 8, 64, 64);
        context.method_25293(entry.method_52810().comp_1626(),
            x + 5, y + 6, 28, 28, 40f, 8f, 8, 8, 64, 64);
        // Long names are cut to the width left of the card after the face, never narrower than 20.
        String name = field_22793.method_27523(entry.method_2966().getName(), Math.max(20, cardW - 39));
        context.method_25303(field_22793, name, x + 37, y + 20, 0xFFFFFFFF);
    }

    /**
     * Only button 0 is handled here. The loop repeats the drawing geometry and acts on the first
     * card hit; a click that misses every card goes to super.
     */
    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int start = firstRow * COLUMNS;
            int totalItems = filtered.size() + 1;
            for (int visible = 0; visible < VISIBLE_ROWS * COLUMNS; visible++) {
                int itemIndex = start + visible;
                if (itemIndex >= totalItems) break;
                int x = panelX + 8 + (visible % COLUMNS) * (cardW + 4);
                int y = panelY + 59 + (visible / COLUMNS) * 54;
                if (!inside(mouseX, mouseY, x, y, cardW, 48)) continue;
                if (itemIndex == 0) AdminMagicState.selectNormalAppearance();
                else {
                    class_640 entry = filtered.get(itemIndex - 1);
                    AdminMagicState.setSelectedDisguiseUuid(entry.method_2966().getId().toString());
                }
                method_25419();
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Each wheel event moves exactly one row whatever its size; a negative value scrolls down.
     * Events with only horizontal movement go to super.
     */
    @Override public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (verticalAmount != 0) {
            firstRow = Math.max(0, Math.min(maxFirstRow(), firstRow + (verticalAmount < 0 ? 1 : -1)));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Rows are ceil((players + 1) / 3). For example 7 players give 8 items and 3 rows, so the
     * result is 0 and nothing scrolls.
     */
    private int maxFirstRow() {
        int rows = (filtered.size() + 1 + COLUMNS - 1) / COLUMNS;
        return Math.max(0, rows - VISIBLE_ROWS);
    }

    private static String clean(String uuid) { return uuid.replace("-", "").toLowerCase(Locale.ROOT); }
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
    public boolean method_25421() { return false; }
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
