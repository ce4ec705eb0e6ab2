/*
 * Draws and drives a client-side card binder screen. It shows a 540×308 panel centred in the
 * window with a 4×3 card grid, rarity and status filter chips, a search field, a sort popup, a
 * details column and an XP-rewards modal. CardDexData holds the card data and does the filtering,
 * sorting and paging; this screen keeps only its filter choices, page index and selection, and
 * sends them back through applyFilters whenever one changes. method_25426 lays out the panel and
 * starts a fetch when the catalogue is not loaded, and method_25394 redraws everything each frame
 * with a slide-and-fade-in. The input methods rebuild the same pixel geometry the render methods
 * draw, so both sides must change together.
 */
package net.velneza.client.carddex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_6880;

/**
 * All layout is fixed in pixels, measured from the panel origin x and y. Drawing offsets it by the
 * animated drawTop, while input uses y directly.
 */
public final class CardDexScreen extends class_437 {
    private static final int PANEL_W = 540;
    private static final int PANEL_H = 308;
    private static final int CARD_W = 75;
    private static final int CARD_H = 66;
    private static final int COLS = 4;
    private static final int ROWS = 3;
    private static final int GRID_ART_SIZE = 32;
    private static final int GRID_ART_TOP = 3;
    private static final int GRID_ART_BOTTOM = 46;
    private static final int GRID_X = 14;
    private static final int GRID_Y = 64;
    private static final int GAP_X = 7;
    private static final int GAP_Y = 5;
    private static final int DETAIL_X = 356;
    private static final int DETAIL_W = 170;
    private static final int SEARCH_W = 96;
    private static final int SORT_GAP = 4;
    private static final int SORT_W = 66;
    private static final int FOOTER_BUTTON_Y = 284;
    private static final int FOOTER_BUTTON_H = 17;
    private static final int PREVIOUS_X = 14;
    private static final int PREVIOUS_W = 68;
    private static final int NEXT_X = 267;
    private static final int NEXT_W = 68;
    private static final int INFO_W = 96;
    private static final int INFO_MODAL_W = 326;
    private static final int INFO_MODAL_H = 246;
    /**
     * Colour constants are packed ints: applyAlpha reads the top byte as alpha and keeps the low
     * 24 bits as the colour.
     */
    private static final int BG = -234222312;
    private static final int PANEL = -15590612;
    private static final int PANEL_SURFACE = -15393490;
    private static final int BORDER = -14404531;
    private static final int BORDER_CHASSIS = -14009768;
    private static final int BORDER_HOVER = -13680546;
    private static final int BORDER_ACCENT = -13058568;
    private static final int GOLD = -18384;
    private static final int CYAN = -13058568;
    private static final int CYAN_GLOW = -8530948;
    /**
     * RARITIES and RARITY_COLORS are index-aligned. rarityColor, the progress list in
     * renderDetails and drawXpRarity's rarityIndex all read the colour at the position of the
     * matching id, so reordering one array means reordering the other.
     */
    private static final String[] RARITIES = { "common", "uncommon", "rare", "epic", "legendary", "shiny" };
    private static final int[] RARITY_COLORS = { -7035976, -13315175, -13058568, -5745161, -770210, -18384 };
    /**
     * Top-left of the panel at rest, computed in method_25426. Hit tests compare against these,
     * while drawing uses drawTop, which only equals y once the 280 ms opening animation has ended.
     */
    private int x;
    private int y;
    /**
     * Zero-based page index passed to CardDexData.getPage. applyFilters resets it to 0 and
     * changePage clamps it to the valid range.
     */
    private int page;
    /**
     * Starts true, so the first frame shows the loading line until method_25426 clears it (data
     * already loaded) or one of fetch's callbacks does.
     */
    private boolean loading = true;
    private boolean sortMenuOpen;
    private boolean xpInfoOpen;
    /**
     * An empty string means no error. Any non-blank text replaces the grid with an error line,
     * hides the header totals and page label, and disables paging, filter and card clicks.
     */
    private String error = "";
    /**
     * Both hold one of the value ids used by the filter chips and are passed unchanged to
     * CardDexData.applyFilters.
     */
    private String rarity = "all";
    private String status = "all";
    private class_342 search;
    private CardDexData.SortMode sortMode = CardDexData.SortMode.CATALOG;
    /**
     * selected survives between frames until applyFilters clears it. hovered is reset at the start
     * of every renderPanel and set by renderGrid, and renderDetails prefers hovered over selected.
     */
    private CardDexData.CardTemplate selected;
    private CardDexData.CardTemplate hovered;
    /**
     * Set on every method_25426 call, so the slide-in replays each time the screen is laid out
     * again.
     */
    private long openTime = 0;
    private float animProgress = 0.0f;

    public CardDexScreen() {
        super(class_2561.method_43470("CardDex"));
    }

    private boolean en() {
        return CardDexData.isEnglish();
    }

    /**
     * The French text comes first and the English second; the choice follows CardDexData.isEnglish
     * on every call, so labels switch without rebuilding the screen.
     */
    private String tr(String fr, String english) {
        return en() ? english : fr;
    }

    /**
     * Scales the colour's own alpha byte by alpha and clamps it to 0..255. A colour whose alpha
     * byte is 0 is treated as fully opaque first, so plain RGB constants still fade. Example:
     * alpha byte 255 and alpha 0.5 give (int) 127.5 = 127 as the new alpha, with the RGB bits
     * unchanged.
     */
    private static int applyAlpha(int color, float alpha) {
        int originalA = color >> 24 & 0xFF;
        if (originalA == 0) {
            originalA = 255;
        }
        int a = class_3532.method_15340((int) ((float) originalA * alpha), 0, 255);
        return a << 24 | color & 0xFFFFFF;
    }

    /**
     * Fast at the start and settling at 1. Example: x = 0.5 gives 1 − 0.5³ = 0.875; x = 1 gives
     * exactly 1.
     */
    private static float easeOutCubic(float x) {
        return 1.0f - (float) Math.pow(1.0f - x, 3.0);
    }

    /**
     * Called to lay the screen out. It resets the animation clock, centres the panel, reads the
     * active sort mode from CardDexData, and rebuilds the search field. method_37067 runs before
     * method_37063 adds the new field. applyFilters runs at the end in both branches so the grid
     * reflects the current choices; after a fetch, the success callback runs it again on the fresh
     * data.
     */
    protected void method_25426() {
        this.openTime = System.currentTimeMillis();
        this.x = (this.field_22789 - PANEL_W) / 2;
        this.y = (this.field_22790 - PANEL_H) / 2;
        this.sortMode = CardDexData.getActiveSortMode();
        this.method_37067();
        // The field sits at the left edge of the details column, 96 px wide to match SEARCH_W.
        // sortButtonX places the sort button 4 px to its right.
        this.search = new class_342(this.field_22793, this.x + DETAIL_X, this.y + 30, 96, 16,
                class_2561.method_43470(this.tr("Rechercher", "Search")));
        this.search.method_47404(
                class_2561.method_43470(this.tr("Rechercher\u2026", "Search\u2026")));
        this.search.method_1880(64);
        // Every text change re-filters, which also jumps back to page 0 and clears the selection.
        this.search.method_1863(value -> this.applyFilters());
        this.method_37063(this.search);
        if (!CardDexData.isLoaded()) {
            this.fetch();
        } else {
            this.loading = false;
        }
        this.applyFilters();
    }

    /**
     * Example: 140 ms after opening, animProgress = 0.5 and ease = 0.875, so the panel is drawn (1
     * − 0.875) × 16 = 2 px below its resting y at 87.5% opacity. The order matters: the dim and
     * panel come first, super draws the child widgets such as the search field, and the overlays
     * come last so they cover everything.
     */
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        long elapsed = System.currentTimeMillis() - this.openTime;
        this.animProgress = Math.min(1.0f, (float) elapsed / 280.0f);
        float ease = CardDexScreen.easeOutCubic(this.animProgress);
        int drawTop = this.y + (int) ((1.0f - ease) * 16.0f);
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, CardDexScreen.applyAlpha(-1442840576, ease));
        this.renderPanel(ctx, mouseX, mouseY, drawTop, ease);
        super.method_25394(ctx, mouseX, mouseY, delta);
        // The sort popup is not drawn while the XP modal is open, and the input handlers let the
        // modal take every click first.
        if (this.sortMenuOpen && !this.xpInfoOpen) {
            this.renderSortMenu(ctx, mouseX, mouseY, drawTop, ease);
        }
        if (this.xpInfoOpen) {
            this.renderXpInfoModal(ctx, mouseX, mouseY, drawTop, ease);
        }
    }

    /**
     * Every colour goes through applyAlpha with the fade factor. The grid must run before
     * renderDetails, because it sets hovered for the current frame after the reset on the first
     * line.
     */
    private void renderPanel(class_332 ctx, int mouseX, int mouseY, int drawTop, float alpha) {
        this.hovered = null;
        ModernRenderer.drawRoundedRectWithBorder(ctx, this.x, drawTop, PANEL_W, PANEL_H, 10,
                CardDexScreen.applyAlpha(BG, alpha), CardDexScreen.applyAlpha(BORDER_CHASSIS, alpha), 1);
        ModernRenderer.drawVerticalGradient(ctx, this.x + 1, drawTop + 1, 538, 28, 9,
                CardDexScreen.applyAlpha(-15458506, alpha), CardDexScreen.applyAlpha(-15854042, alpha));
        ModernRenderer.drawGlassRect(ctx, this.x + 1, drawTop + 1, 538, 28, 9,
                CardDexScreen.applyAlpha(369098751, alpha));
        ctx.method_25294(this.x + 14, drawTop + 28, this.x + PANEL_W - 14, drawTop + 29, CardDexScreen.applyAlpha(1077460472, alpha));
        ctx.method_25303(this.field_22793, "\u2726 " + this.tr("CLASSEUR ACADEMY", "ACADEMY BINDER"), this.x + 14,
                drawTop + 9, CardDexScreen.applyAlpha(-1, alpha));
        // Header totals and the progress bar are drawn only when data is ready; otherwise the
        // loading or error line below explains the state.
        if (!this.loading && this.error.isBlank()) {
            String total = CardDexData.getCompletionCount() + " / " + CardDexData.getTotalCount()
                    + "  \u00a76\u2605 " + CardDexData.getOfficialCompletionCount();
            // Right-aligned so the text ends at x + 335, just left of the divider at x + 348.
            ctx.method_25303(this.field_22793, total,
                    this.x + 335 - this.field_22793.method_1727(total), drawTop + 9,
                    CardDexScreen.applyAlpha(GOLD, alpha));
            // Guarded against a zero total. Example: 37 of 120 cards gives round(30.83) = 31%.
            int progress = CardDexData.getTotalCount() == 0 ? 0
                    : (int) Math.round(100.0 * (double) CardDexData.getCompletionCount() / (double) CardDexData.getTotalCount());
            this.drawProgress(ctx, this.x + 14, drawTop + 33, 160, progress, alpha);
            ctx.method_25303(this.field_22793, progress + "%", this.x + 180, drawTop + 32,
                    CardDexScreen.applyAlpha(-5720617, alpha));
        }
        this.renderCollectionTabs(ctx, mouseX, mouseY, drawTop, alpha);
        this.renderSortButton(ctx, mouseX, mouseY, drawTop, alpha);
        this.renderFilters(ctx, mouseX, mouseY, drawTop, alpha);
        ctx.method_25294(this.x + 348, drawTop + 36, this.x + 349, drawTop + PANEL_H - 32,
                CardDexScreen.applyAlpha(1076114509, alpha));
        // Loading takes priority over an error, and the grid appears only when neither applies;
        // renderDetails and the footer are drawn in all three cases.
        if (this.loading) {
            this.renderCentered(ctx,
                    this.tr("Chargement du catalogue Academy\u2026", "Loading Academy catalogue\u2026"),
                    CardDexScreen.applyAlpha(-5720617, alpha), drawTop);
        } else if (!this.error.isBlank()) {
            this.renderCentered(ctx, this.tr("Erreur : ", "Error: ") + this.error,
                    CardDexScreen.applyAlpha(-39558, alpha), drawTop);
        } else {
            this.renderGrid(ctx, mouseX, mouseY, drawTop, alpha);
        }
        this.renderDetails(ctx, drawTop, alpha);
        this.renderFooter(ctx, mouseX, mouseY, drawTop, alpha);
        // The close box is 16×16 near the top-right corner; method_25402 tests the same box at y +
        // 7.
        int closeX = this.x + PANEL_W - 24;
        int closeY = drawTop + 7;
        boolean closeHover = this.inside(mouseX, mouseY, closeX, closeY, 16, 16);
        ModernRenderer.drawRoundedRectWithBorder(ctx, closeX, closeY, 16, 16, 4,
                CardDexScreen.applyAlpha(closeHover ? -2349530 : 636437572, alpha),
                CardDexScreen.applyAlpha(closeHover ? -1096636 : 1357857860, alpha), 1);
        ctx.method_25300(this.field_22793, "\u00d7", closeX + 8, closeY + 3,
                CardDexScreen.applyAlpha(closeHover ? -1 : -219739, alpha));
        // Keeps the search field at drawTop + 30, the offset it was built with at y + 30, so it
        // slides with the panel during the opening animation.
        if (this.search != null) {
            this.search.method_46419(drawTop + 30);
        }
    }

    /**
     * Onglets de sélection de collection. L'onglet Onyx est affiché mais
     * n'a encore aucune action.
     */
    private void renderCollectionTabs(class_332 ctx, int mouseX, int mouseY, int drawTop, float alpha) {
        int tabY = drawTop + 6;
        // Onglet Academy (actif).
        int academyW = 78;
        ModernRenderer.drawRoundedRectWithBorder(ctx, this.x + DETAIL_X, tabY, academyW, 20, 5,
                CardDexScreen.applyAlpha(-14799548, alpha),
                CardDexScreen.applyAlpha(BORDER_ACCENT, alpha), 1);
        ctx.method_25300(this.field_22793, "Academy 2.0", this.x + DETAIL_X + academyW / 2, tabY + 6,
                CardDexScreen.applyAlpha(-1, alpha));
        // Onglet Onyx (sans action — collection future).
        int onyxX = this.x + DETAIL_X + academyW + 4;
        int onyxW = 88;
        boolean onyxHover = this.inside(mouseX, mouseY, onyxX, tabY, onyxW, 20);
        int onyxBg = onyxHover ? -15393490 : -15788246;
        int onyxBorder = onyxHover ? BORDER_HOVER : BORDER;
        ModernRenderer.drawRoundedRectWithBorder(ctx, onyxX, tabY, onyxW, 20, 5,
                CardDexScreen.applyAlpha(onyxBg, alpha),
                CardDexScreen.applyAlpha(onyxBorder, alpha), 1);
        ctx.method_25300(this.field_22793, this.tr("Onyx (futur)", "Onyx (future)"), onyxX + onyxW / 2, tabY + 6,
                CardDexScreen.applyAlpha(onyxHover ? -3418655 : -10193781, alpha));
    }

    /**
     * Drawn as an enabled control with an empty label. The current mode name is then drawn
     * left-aligned and trimmed to 50 px, with an arrow at the right edge that flips while the
     * popup is open.
     */
    private void renderSortButton(class_332 ctx, int mouseX, int mouseY, int drawTop, float alpha) {
        int bx = this.sortButtonX();
        int by = drawTop + 30;
        boolean over = this.inside(mouseX, mouseY, bx, by, 66, 16);
        String label = this.sortMode == CardDexData.SortMode.RARITY
                ? this.tr("Raret\u00e9", "Rarity")
                : this.tr("Ordre N\u00b0", "Order #");
        this.drawControl(ctx, "", bx, by, 66, 16, true, over || this.sortMenuOpen, alpha);
        String value = this.trim(label, 50);
        ctx.method_25303(this.field_22793, value, bx + 5, by + 4,
                CardDexScreen.applyAlpha(over || this.sortMenuOpen ? -1 : -3418655, alpha));
        ctx.method_25303(this.field_22793, this.sortMenuOpen ? "\u25b2" : "\u25bc", bx + 66 - 10, by + 4,
                CardDexScreen.applyAlpha(CYAN, alpha));
    }

    /**
     * Popup de choix du tri, rendu au premier plan.
     */
    private void renderSortMenu(class_332 ctx, int mouseX, int mouseY, int drawTop, float alpha) {
        // The menu sits directly under the 16 px tall sort button (button at +30, menu at +48) and
        // has two 16 px rows. method_25402 hit-tests the same rows at y + 48 and y + 64.
        int menuX = this.sortButtonX();
        int menuY = drawTop + 48;
        int menuW = 66;
        int rowH = 16;
        // The pose is saved, lifted 600 along z and drawn with depth testing off, so the popup
        // covers the widgets drawn by super. The finally block restores both even if drawing
        // throws.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0.0f, 0.0f, 600.0f);
        RenderSystem.disableDepthTest();
        try {
            ModernRenderer.drawRoundedRectWithBorder(ctx, menuX, menuY, menuW, rowH * 2, 4,
                    CardDexScreen.applyAlpha(-15788246, alpha),
                    CardDexScreen.applyAlpha(BORDER_ACCENT, alpha), 1);
            this.drawSortChoice(ctx, menuX, menuY, menuW, rowH,
                    this.tr("Catalogue", "Catalog"), CardDexData.SortMode.CATALOG, mouseX, mouseY, alpha);
            this.drawSortChoice(ctx, menuX, menuY + rowH, menuW, rowH,
                    this.tr("Raret\u00e9", "Rarity"), CardDexData.SortMode.RARITY, mouseX, mouseY, alpha);
        } finally {
            RenderSystem.enableDepthTest();
            ctx.method_51448().method_22909();
        }
    }

    /**
     * The active mode gets a filled background and a thin cyan bar at its left edge. Hover only
     * changes the fill of inactive rows.
     */
    private void drawSortChoice(class_332 ctx, int bx, int by, int w, int h, String label,
            CardDexData.SortMode mode, int mouseX, int mouseY, float alpha) {
        boolean active = this.sortMode == mode;
        boolean over = this.inside(mouseX, mouseY, bx, by, w, h);
        int fill = active ? -14799548 : (over ? -14800581 : -15788246);
        ModernRenderer.drawRoundedRect(ctx, bx + 1, by + 1, w - 2, h - 2, 4,
                CardDexScreen.applyAlpha(fill, alpha));
        if (active) {
            ctx.method_25294(bx + 2, by + 3, bx + 4, by + h - 3,
                    CardDexScreen.applyAlpha(CYAN, alpha));
        }
        String value = this.trim(label, w - 8);
        ctx.method_25303(this.field_22793, value, bx + 7, by + 4,
                CardDexScreen.applyAlpha(active ? -1 : -7035976, alpha));
    }

    private int sortButtonX() {
        // Equals x + 456: the 96 px search field plus a 4 px gap. Both render and click code use
        // it, so the button and its hit box always match.
        return this.x + DETAIL_X + 96 + 4;
    }

    /**
     * The chip geometry here is rebuilt in method_25402, so widths, gaps and start positions must
     * stay identical in both places.
     */
    private void renderFilters(class_332 ctx, int mouseX, int mouseY, int drawTop, float alpha) {
        int i;
        int fy = drawTop + 44;
        String[] labels = this.en() ? new String[] { "All", "C", "U", "R", "E", "L", "S" }
                : new String[] { "Tout", "C", "PC", "R", "E", "L", "S" };
        String[] values = new String[] { "all", "common", "uncommon", "rare", "epic", "legendary", "shiny" };
        int cursor = this.x + 14;
        for (i = 0; i < labels.length; ++i) {
            // The All chip is 30 px, the others 16 px, except the French uncommon chip, whose
            // two-letter label gets 20 px. With English labels, All spans x + 14..44, C spans
            // 47..63 and U spans 66..82, because each chip advances the cursor by its width plus
            // 3.
            int w = i == 0 ? 30 : (i == 2 && !this.en() ? 20 : 16);
            this.drawChip(ctx, labels[i], cursor, fy, w, 15, values[i].equals(this.rarity), mouseX, mouseY, alpha);
            cursor += w + 3;
        }
        String[] statusLabels = this.en()
                ? new String[] { "All", "\u2605", "Seen", "Miss." }
                : new String[] { "Tous", "\u2605", "Vu", "Manq." };
        String[] statusValues = new String[] { "all", "obtained", "seen", "not_obtained" };
        int[] statusWidths = new int[] { 28, 18, 30, 36 };
        // Status chips start at x + 184. Example: All spans 184..212, the star spans 215..233,
        // Seen spans 236..266 and the last chip spans 269..305.
        int statusX = this.x + 184;
        for (i = 0; i < statusLabels.length; ++i) {
            this.drawChip(ctx, statusLabels[i], statusX, fy, statusWidths[i], 15,
                    statusValues[i].equals(this.status), mouseX, mouseY, alpha);
            statusX += statusWidths[i] + 3;
        }
    }

    private void drawChip(class_332 ctx, String label, int cx, int cy, int w, int h, boolean active, int mx,
            int my, float alpha) {
        // The same half-open bounds test as inside, done inline.
        boolean over = mx >= cx && mx < cx + w && my >= cy && my < cy + h;
        // Active wins over hover for both fill and border.
        int bg = active ? -14799548 : (over ? -15195078 : PANEL);
        int border = active ? BORDER_ACCENT : (over ? BORDER_HOVER : BORDER);
        ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, w, h, 4,
                CardDexScreen.applyAlpha(bg, alpha),
                CardDexScreen.applyAlpha(border, alpha), 1);
        ctx.method_25300(this.field_22793, label, cx + w / 2, cy + 3,
                CardDexScreen.applyAlpha(active ? -1 : (over ? -1906448 : -7035976), alpha));
    }

    /**
     * Each slot is 82 px apart horizontally (75 px card plus 7 px gap) and 71 px vertically (66 px
     * plus 5 px gap). Example: index 5 is column 1, row 1, drawn at x + 96, drawTop + 135.
     */
    private void renderGrid(class_332 ctx, int mouseX, int mouseY, int drawTop, float alpha) {
        List<CardDexData.CardTemplate> cards = CardDexData.getPage(this.page);
        for (int index = 0; index < 12; ++index) {
            int cx = this.x + 14 + index % 4 * 82;
            int cy = drawTop + 64 + index / 4 * 71;
            // Slots past the end of a short page still get a faint placeholder, so the 4×3 frame
            // keeps its shape on the last page.
            if (index >= cards.size()) {
                ModernRenderer.drawRoundedRect(ctx, cx, cy, 75, 66, 5,
                        CardDexScreen.applyAlpha(537925928, alpha));
                continue;
            }
            CardDexData.CardTemplate template = cards.get(index);
            // A null entry means the template has no registered card for the player, and the card
            // is drawn locked.
            CardDexData.CardEntry entry = CardDexData.getRegisteredCards()
                    .get(template.templateId);
            boolean over = mouseX >= cx && mouseX < cx + 75 && mouseY >= cy && mouseY < cy + 66;
            if (over) {
                this.hovered = template;
            }
            // A card is highlighted while hovered or when it is the current selection.
            this.renderCard(ctx, cx, cy, template, entry, over || template == this.selected, alpha);
        }
    }

    /**
     * Locked cards get a darker fill and a fixed border. Highlighted cards get a white 2 px
     * border; other cards get a 1 px border in the rarity colour.
     */
    private void renderCard(class_332 ctx, int cx, int cy, CardDexData.CardTemplate template,
            CardDexData.CardEntry entry, boolean highlighted, float alpha) {
        int color = this.rarityColor(template.rarity);
        int bg = entry == null ? -16117992 : (highlighted ? -15063493 : PANEL);
        int borderColor = highlighted ? -1 : (entry == null ? -14799548 : color);
        ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, 75, 66, 5,
                CardDexScreen.applyAlpha(bg, alpha),
                CardDexScreen.applyAlpha(borderColor, alpha), highlighted ? 2 : 1);
        int artSize = 32;
        int artAreaHeight = 43;
        int artX = cx + 21;
        // The 43 px art area matches GRID_ART_BOTTOM − GRID_ART_TOP. Example: (43 − 32) / 2 = 5,
        // so the art sits at cy + 8, and artX = cx + 21 roughly centres 32 px in 75 px.
        int artY = cy + 3 + (artAreaHeight - artSize) / 2;
        if (entry != null) {
            this.drawAcademyArtwork(ctx, template, entry.bestGrade, artX, artY, artSize);
            if (CardDexScreen.isFoilRarity(template.rarity)) {
                this.drawFoilShine(ctx, cx, cy, 75, 66,
                        CardDexScreen.foilShineColor(template.rarity), alpha);
            }
            if (entry.isPacked) {
                this.drawGoldStar(ctx, cx + 75 - 12, cy + 3);
            }
            // The copy badge appears only for duplicates. Example: 3 copies shows ×3 on a dark
            // pill sized to the text width plus 5 px.
            if (entry.copies > 1) {
                String copies = "\u00d7" + entry.copies;
                int cw = this.field_22793.method_1727(copies) + 5;
                ModernRenderer.drawRoundedRect(ctx, cx + 2, cy + 2, cw, 10, 2,
                        CardDexScreen.applyAlpha(-872085744, alpha));
                ctx.method_25303(this.field_22793, copies, cx + 3, cy + 3,
                        CardDexScreen.applyAlpha(GOLD, alpha));
            }
        } else {
            this.drawLockedCardSlotArtwork(ctx, template, cx, cy, artX, artY, artSize, alpha);
        }
        // The name is trimmed to 69 px and centred in the 75 px card; a rarity-coloured stripe
        // follows at the card foot.
        String name = this.trim(template.getDisplayName(), 69);
        ctx.method_25303(this.field_22793, name, cx + (75 - this.field_22793.method_1727(name)) / 2,
                cy + 49, CardDexScreen.applyAlpha(entry == null ? -10193781 : -1, alpha));
        ctx.method_25294(cx + 6, cy + 61, cx + 75 - 6, cy + 63, CardDexScreen.applyAlpha(color, alpha));
    }

    /** Vrai pour les raretés « rares » dont la carte brille (effet holo). */
    private static boolean isFoilRarity(String rarity) {
        if (rarity == null)
            return false;
        // Matching is case-insensitive and independent of the default locale, because of
        // Locale.ROOT; null is simply not foil.
        String r = rarity.toLowerCase(java.util.Locale.ROOT);
        return r.equals("epic") || r.equals("legendary") || r.equals("shiny");
    }

    /**
     * Couleur du reflet holographique selon la rareté (teinte la lueur glissante).
     */
    private static int foilShineColor(String rarity) {
        if (rarity == null)
            return -1;
        return switch (rarity.toLowerCase(java.util.Locale.ROOT)) {
            case "epic" -> -5745161; // violet
            case "legendary" -> -770210; // rose
            case "shiny" -> -18384; // or
            default -> -1; // blanc
        };
    }

    /**
     * Effet « carte scintillante » : un reflet qui balaie la carte en
     * boucle, clippé à son cadre. Animé via l'horloge murale.
     */
    private void drawFoilShine(class_332 ctx, int x, int y, int w, int h, int shineColor, float alpha) {
        // The beam travels over w + h + 40 px every 2400 ms, starting 20 px before the card edge.
        // Example on a 75×66 card: at 1200 ms into the cycle, progress = 0.5 and beamPos =
        // (int)(0.5 × 181) − 20 = 70.
        long now = System.currentTimeMillis();
        int period = 2400; // ms pour balayer
        float progress = (float) (now % period) / (float) period;
        int beamPos = (int) (progress * (w + h + 40)) - 20;
        // The beam's two bands reach 14 px on each side of beamPos, which ranges from −20 to 160,
        // so much of the sweep falls outside the card and the clip region trims it. method_44380
        // at the end must pair with this call.
        ctx.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        int beamX = x + beamPos;
        int beamW = 14;
        // Deux bandes en dégradé de part et d'autre du reflet.
        int colTransparent = shineColor & 0xFFFFFF;
        int colGlow = CardDexScreen.applyAlpha(shineColor & 0xFFFFFF, alpha * 0.4f);
        ctx.method_25296(beamX - beamW, y, beamX, y + h, colTransparent, colGlow);
        ctx.method_25296(beamX, y, beamX + beamW, y + h, colGlow, colTransparent);
        ctx.method_44380();
    }

    /**
     * Artwork des cartes non obtenues : l'icône Academy est rendue en silhouette
     * grisée basse-opacité avec un petit overlay cadenas. Pas de "?" générique.
     */
    private void drawLockedCardSlotArtwork(class_332 ctx, CardDexData.CardTemplate template, int cx, int cy,
            int artX, int artY, int size, float alpha) {
        // Fond "carte face-cachée" pour signaler que la carte n'est pas obtenue.
        int cardBackW = size + 6;
        int cardBackH = size + 10;
        int backX = cx + (CARD_W - cardBackW) / 2;
        int backY = cy + 5;
        ModernRenderer.drawRoundedRectWithBorder(ctx, backX, backY,
                cardBackW, cardBackH, 4,
                CardDexScreen.applyAlpha(-15459028, alpha),
                CardDexScreen.applyAlpha(893867369, alpha), 1);
        ModernRenderer.drawRoundedRect(ctx, backX + 2, backY + 2,
                cardBackW - 4, cardBackH - 4, 3,
                CardDexScreen.applyAlpha(406012245, alpha));
        // Silhouette grisée (alpha réduit).
        RenderSystem.setShaderColor(0.4f, 0.45f, 0.55f, 0.5f);
        this.drawAcademyArtwork(ctx, template, 0.0, artX, artY, size);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        // The lock is lifted 400 along z with depth testing off so it lands over the artwork.
        // finally restores the pose and the depth state even on failure.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0.0f, 0.0f, 400.0f);
        RenderSystem.disableDepthTest();
        try {
            this.drawLockGlyph(ctx, cx + CARD_W / 2, cy + 22, size);
        } finally {
            RenderSystem.enableDepthTest();
            ctx.method_51448().method_22909();
        }
    }

    /** Rend l'icône Academy de la carte (sprite ou item) à 16x16 → size. */
    private void drawAcademyArtwork(class_332 ctx, CardDexData.CardTemplate template, double grade, int ax, int ay,
            int size) {
        // When AcademyCardItemRenderer.draw reports true, the card is done. Grades are rounded to
        // an int and negative grades are passed as 0. Example: 8.6 becomes 9 and −1 becomes 0.
        if (AcademyCardItemRenderer.draw(ctx, template.icon, template.rarity, grade < 0.0 ? 0 : (int) Math.round(grade),
                ax, ay, size)) {
            return;
        }
        try {
            // Fallback path: if model contains a colon, the text before index indexOf(58) is the
            // namespace and the rest is the path. Otherwise the namespace is academy and the path
            // is the whole model, with null treated as empty. The result points at
            // textures/item/<path>.png.
            String raw = template.model == null ? "" : template.model;
            String ns = raw.contains(":") ? raw.substring(0, raw.indexOf(58)) : "academy";
            String path = raw.contains(":") ? raw.substring(raw.indexOf(58) + 1) : raw;
            class_2960 icon = class_2960.method_60655(ns,
                    "textures/item/" + path + ".png");
            // The 16×16 source texture is stretched to size×size.
            ctx.method_25290(icon, ax, ay, 0.0f, 0.0f, size, size, 16, 16);
        } catch (Throwable ignored) {
            ctx.method_25300(this.field_22793, "\u25c6", ax + size / 2, ay + size / 2 - 4,
                    this.rarityColor(template.rarity));
        }
    }

    /**
     * Artwork des cartes non obtenues dans le panneau de détails : l'icône
     * Academy est rendue en silhouette grisée + un bloc translucide et un
     * cadenas par-dessus.
     */
    private void drawLockedAcademyArtwork(class_332 ctx, CardDexData.CardTemplate template, int ax, int ay,
            int size, float alpha) {
        // Silhouette : on dessine l'icône en gris translucide via la couleur GL.
        RenderSystem.setShaderColor(0.4f, 0.45f, 0.55f, 0.5f);
        this.drawAcademyArtwork(ctx, template, 0.0, ax, ay, size);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0.0f, 0.0f, 400.0f);
        RenderSystem.disableDepthTest();
        try {
            // Over the silhouette, a translucent rounded block covers the whole art square, then
            // the lock is drawn at its centre. Both are lifted 400 on z with depth testing off.
            ModernRenderer.drawRoundedRect(ctx, ax, ay, size, size, 6,
                    CardDexScreen.applyAlpha(1343494952, alpha));
            this.drawLockGlyph(ctx, ax + size / 2, ay + size / 2, size);
        } finally {
            RenderSystem.enableDepthTest();
            ctx.method_51448().method_22909();
        }
    }

    /**
     * Pictogramme cadenas pur-UI. Pas de texture à charger : on dessine une
     * anse + un corps via fill rectangles.
     */
    private void drawLockGlyph(class_332 ctx, int centerX, int centerY, int artworkSize) {
        // The lock scales with the art, clamped to 8..18 px wide. Example: size 32 gives 32 / 5 =
        // 6, raised to lockW 8, bodyH 6, shackle width 4 and shackle top 4 px above the body. Size
        // 72 gives lockW 14, bodyH 10, shackle width 10 and shackle top 5 px up.
        int lockW = Math.max(8, Math.min(18, artworkSize / 5));
        int bodyH = Math.max(6, lockW * 3 / 4);
        int left = centerX - lockW / 2;
        int bodyTop = centerY - 1;
        int shackleW = Math.max(4, lockW - 4);
        int shackleLeft = centerX - shackleW / 2;
        int shackleTop = bodyTop - Math.max(4, bodyH / 2);
        // Anse (U inversé) — gris clair.
        ctx.method_25294(shackleLeft, shackleTop,
                shackleLeft + shackleW, shackleTop + 2, -3418655);
        ctx.method_25294(shackleLeft, shackleTop,
                shackleLeft + 2, bodyTop + 1, -3418655);
        ctx.method_25294(shackleLeft + shackleW - 2, shackleTop,
                shackleLeft + shackleW, bodyTop + 1, -3418655);
        // Corps du cadenas avec trou de keyhole sombre.
        ctx.method_25294(left, bodyTop,
                left + lockW, bodyTop + bodyH, -3418655);
        // The keyhole is a 2 px wide dark slot running from 2 px below the body top to 1 px above
        // its bottom.
        ctx.method_25294(centerX - 1, bodyTop + 2,
                centerX + 1, bodyTop + bodyH - 1, -14800581);
    }

    private void drawGoldStar(class_332 ctx, int starX, int starY) {
        // A 12×12 dark rounded backing, offset 2 px up and left, so the star glyph stays readable
        // over artwork. It ignores the fade alpha and always draws at full strength.
        ModernRenderer.drawRoundedRect(ctx, starX - 2, starY - 2, 12, 12, 3,
                -804779504);
        ctx.method_25303(this.field_22793, "\u2605", starX, starY, GOLD);
    }

    /**
     * The 170×223 box has two modes. With a hovered or selected template it shows card details;
     * with neither it shows per-rarity progress and recent boosters.
     */
    private void renderDetails(class_332 ctx, int drawTop, float alpha) {
        int i;
        int dx = this.x + DETAIL_X;
        int dy = drawTop + 54;
        int dh = 223;
        ModernRenderer.drawRoundedRectWithBorder(ctx, dx, dy, DETAIL_W, dh, 6,
                CardDexScreen.applyAlpha(PANEL, alpha), CardDexScreen.applyAlpha(BORDER, alpha), 1);
        CardDexData.CardTemplate template = this.hovered != null ? this.hovered : this.selected;
        if (template != null) {
            int rColor = this.rarityColor(template.rarity);
            ctx.method_25294(dx + 1, dy + 2, dx + 3, dy + dh - 2, CardDexScreen.applyAlpha(rColor, alpha));
            CardDexData.CardEntry entry = CardDexData.getRegisteredCards()
                    .get(template.templateId);
            // dx + 85 is the horizontal centre of the 170 px column, used by every centred line
            // here; the name is trimmed to 154 px.
            ctx.method_25300(this.field_22793, this.trim(template.getDisplayName(), 154), dx + 85, dy + 6,
                    CardDexScreen.applyAlpha(entry == null ? -7035976 : -1, alpha));
            int artSize = 72;
            // Example: (170 − 72) / 2 = 49, so the 72 px art starts at dx + 49.
            int artX = dx + (DETAIL_W - artSize) / 2;
            int artY = dy + 18;
            if (entry != null) {
                this.drawAcademyArtwork(ctx, template, entry.bestGrade, artX, artY, artSize);
                if (entry.isPacked) {
                    this.drawGoldStar(ctx, dx + DETAIL_W - 22, dy + 20);
                }
            } else {
                this.drawLockedAcademyArtwork(ctx, template, artX, artY, artSize, alpha);
            }
            ModernRenderer.drawRoundedRectWithBorder(ctx, dx + 25, dy + 95, 120, 15,
                    4, CardDexScreen.applyAlpha(806361384, alpha),
                    CardDexScreen.applyAlpha(rColor, alpha), 1);
            ctx.method_25300(this.field_22793, CardDexData.getRarityLabel(template.rarity, this.en()), dx + 85,
                    dy + 99, CardDexScreen.applyAlpha(rColor, alpha));
            // Three states: no entry means undiscovered and shows only the reward; isPacked means
            // obtained with a star; any other entry means seen without a star.
            if (entry == null) {
                ctx.method_25300(this.field_22793, this.tr("Carte non d\u00e9couverte", "Undiscovered card"),
                        dx + 85, dy + 124, CardDexScreen.applyAlpha(-10193781, alpha));
                ctx.method_25300(this.field_22793, "+" + template.xpReward + " XP", dx + 85, dy + 142,
                        CardDexScreen.applyAlpha(GOLD, alpha));
            } else if (entry.isPacked) {
                this.drawDetailLine(ctx, dx + 8, dy + 120, this.tr("Exemplaires", "Copies"),
                        String.valueOf(entry.copies), alpha);
                // A negative bestGrade means no grade and shows an em dash. Otherwise it prints
                // one decimal with Locale.ROOT so the separator is always a dot, for example 8.5.
                this.drawDetailLine(ctx, dx + 8, dy + 135, this.tr("Meilleure note", "Best grade"),
                        entry.bestGrade < 0.0 ? "\u2014" : String.format(Locale.ROOT, "%.1f", entry.bestGrade), alpha);
                this.drawDetailLine(ctx, dx + 8, dy + 150, this.tr("XP d\u00e9couverte", "Discovery XP"),
                        "+" + entry.discoveryXp, alpha);
                // The obtained and seen dates are shown only when their timestamps are positive.
                if (entry.boosterObtainedAt > 0L) {
                    this.drawDetailLine(ctx, dx + 8, dy + 165, this.tr("Obtenue \u2605", "Obtained \u2605"),
                            this.date(entry.boosterObtainedAt), alpha);
                }
            } else {
                ctx.method_25300(this.field_22793, this.tr("Vue \u2014 sans \u00e9toile", "Seen \u2014 no star"),
                        dx + 85, dy + 118, CardDexScreen.applyAlpha(-7035976, alpha));
                this.drawDetailLine(ctx, dx + 8, dy + 133, this.tr("XP de vue", "Seen XP"),
                        "+" + entry.seenXp, alpha);
                this.drawDetailLine(ctx, dx + 8, dy + 148, this.tr("Meilleure note", "Best grade"),
                        entry.bestGrade < 0.0 ? "\u2014" : String.format(Locale.ROOT, "%.1f", entry.bestGrade), alpha);
                if (entry.seenAt > 0L) {
                    this.drawDetailLine(ctx, dx + 8, dy + 163, this.tr("Vue", "Seen"), this.date(entry.seenAt), alpha);
                }
            }
            // Returning here keeps the progress summary below from drawing over the card details.
            return;
        }
        ctx.method_25303(this.field_22793, "\u2726 " + this.tr("PROGRESSION", "PROGRESS"), dx + 8, dy + 8,
                CardDexScreen.applyAlpha(-1, alpha));
        int line = dy + 22;
        for (i = 0; i < RARITIES.length; ++i) {
            int[] progress = CardDexData.getRarityProgress(RARITIES[i]);
            String label = CardDexData.getRarityLabel(RARITIES[i], this.en());
            ctx.method_25303(this.field_22793, this.trim(label, 78), dx + 8, line,
                    CardDexScreen.applyAlpha(RARITY_COLORS[i], alpha));
            // Shows progress[0]/progress[2] followed by a section-sign formatting code, a star and
            // progress[1], the same layout as the header's completion, total and starred count.
            // The text is right-aligned 8 px inside the column.
            String value = progress[0] + "/" + progress[2] + "  \u00a76\u2605" + progress[1];
            ctx.method_25303(this.field_22793, value,
                    dx + DETAIL_W - 8 - this.field_22793.method_1727(value), line,
                    CardDexScreen.applyAlpha(-3418655, alpha));
            line += 13;
        }
        // line += 2 runs before the call, so the heading gets 2 extra pixels above it, then
        // another 13 below.
        ctx.method_25303(this.field_22793, "\u2726 " + this.tr("BOOSTERS R\u00c9CENTS", "RECENT BOOSTERS"), dx + 8,
                line += 2, CardDexScreen.applyAlpha(GOLD, alpha));
        line += 13;
        List<CardDexData.RecentBooster> boosters = CardDexData.getRecentBoosters();
        if (boosters.isEmpty()) {
            ctx.method_25303(this.field_22793, this.tr("Aucune ouverture", "No openings yet"), dx + 8,
                    line, CardDexScreen.applyAlpha(-10193781, alpha));
        }
        // At most four booster lines, 11 px apart; an empty list shows a single placeholder line
        // instead.
        for (i = 0; i < Math.min(4, boosters.size()); ++i) {
            CardDexData.RecentBooster booster = boosters.get(i);
            String value = this.date(booster.openedAtMs()) + "  " + booster.cardCount() + " \u25c6  +"
                    + booster.xpAwarded() + " XP";
            ctx.method_25303(this.field_22793, this.trim(value, 154), dx + 8, line,
                    CardDexScreen.applyAlpha(-5326378, alpha));
            line += 11;
        }
    }

    /**
     * The value is always right-aligned against the details column's inner edge, whatever lx is,
     * so callers pass only the label x.
     */
    private void drawDetailLine(class_332 ctx, int lx, int ly, String label, String value, float alpha) {
        ctx.method_25303(this.field_22793, label, lx, ly, CardDexScreen.applyAlpha(-7035976, alpha));
        ctx.method_25303(this.field_22793, value,
                this.x + DETAIL_X + DETAIL_W - 8 - this.field_22793.method_1727(value), ly, CardDexScreen.applyAlpha(-1, alpha));
    }

    private void renderFooter(class_332 ctx, int mouseX, int mouseY, int drawTop, float alpha) {
        int fy = drawTop + PANEL_H - 29;
        ctx.method_25294(this.x + 14, fy, this.x + PANEL_W - 14, fy + 1, CardDexScreen.applyAlpha(1076114509, alpha));
        boolean previousEnabled = !this.loading && this.error.isBlank() && this.page > 0;
        // Both buttons are disabled while loading or on error. Example: when getTotalPages() is 0,
        // page 0 < −1 is false, so Next stays disabled.
        boolean nextEnabled = !this.loading && this.error.isBlank() && this.page < CardDexData.getTotalPages() - 1;
        this.drawControl(ctx, this.tr("\u25c0 Pr\u00e9c.", "\u25c0 Prev."), this.x + 14, drawTop + FOOTER_BUTTON_Y, 68, 17,
                previousEnabled, previousEnabled && this.inside(mouseX, mouseY, this.x + 14, drawTop + FOOTER_BUTTON_Y, 68, 17), alpha);
        this.drawControl(ctx, this.tr("Suiv. \u25b6", "Next \u25b6"), this.x + NEXT_X, drawTop + FOOTER_BUTTON_Y, 68, 17,
                nextEnabled, nextEnabled && this.inside(mouseX, mouseY, this.x + NEXT_X, drawTop + FOOTER_BUTTON_Y, 68, 17), alpha);
        if (!this.loading && this.error.isBlank()) {
            // Centred under the grid, between the Prev. button (x + 14..82) and the Next button (x
            // + 267..335).
            String pages = this.tr("Page ", "Page ") + (this.page + 1) + " / " + CardDexData.getTotalPages();
            ctx.method_25300(this.field_22793, pages, this.x + 170, fy + 10,
                    CardDexScreen.applyAlpha(-7035976, alpha));
        }
        // The info button stays enabled even while loading or on error, and remains highlighted
        // while the modal is open.
        int infoX = this.infoButtonX();
        boolean infoOver = this.inside(mouseX, mouseY, infoX, drawTop + FOOTER_BUTTON_Y, 96, 17);
        this.drawControl(ctx, this.tr("\u24d8 Infos XP", "\u24d8 XP info"), infoX, drawTop + FOOTER_BUTTON_Y, 96, 17, true,
                infoOver || this.xpInfoOpen, alpha);
    }

    private void drawControl(class_332 ctx, String label, int bx, int by, int w, int h, boolean enabled,
            boolean highlighted, float alpha) {
        // Disabled overrides highlighted for border, fill and text colour alike.
        int border = !enabled ? 539243597 : (highlighted ? BORDER_ACCENT : BORDER);
        int fill = !enabled ? -16117992 : (highlighted ? -14799548 : PANEL);
        int text = !enabled ? -12102295 : (highlighted ? -1 : -3418655);
        ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, w, h, 4,
                CardDexScreen.applyAlpha(fill, alpha),
                CardDexScreen.applyAlpha(border, alpha), 1);
        String value = this.trim(label, w - 8);
        // The label is trimmed to w − 8 and centred vertically. Example: h = 17 gives (17 − 8) / 2
        // = 4 px from the top.
        ctx.method_25300(this.field_22793, value, bx + w / 2, by + (h - 8) / 2,
                CardDexScreen.applyAlpha(text, alpha));
    }

    private int infoButtonX() {
        // x + 393 to x + 489 for the 96 px button, inside the details column's span.
        return this.x + DETAIL_X + 37;
    }

    /**
     * The modal is centred horizontally, since (540 − 326) / 2 = 107, and lifted 800 on z, above
     * the sort popup's 600. method_25402 rebuilds the same box at y + 31 to test the close button
     * and outside clicks.
     */
    private void renderXpInfoModal(class_332 ctx, int mouseX, int mouseY, int drawTop, float alpha) {
        int modalX = this.x + 107;
        int modalY = drawTop + 31;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0.0f, 0.0f, 800.0f);
        RenderSystem.disableDepthTest();
        try {
            // A full-window dim drawn inside the lifted pose, so it covers the panel and widgets
            // but not the modal.
            ctx.method_25294(0, 0, this.field_22789, this.field_22790,
                    CardDexScreen.applyAlpha(-1728053248, alpha));
            ModernRenderer.drawRoundedRectWithBorder(ctx, modalX, modalY, INFO_MODAL_W, INFO_MODAL_H,
                    10, CardDexScreen.applyAlpha(BG, alpha), CardDexScreen.applyAlpha(BORDER_CHASSIS, alpha), 1);
            ModernRenderer.drawVerticalGradient(ctx, modalX + 1, modalY + 1, 324,
                    30, 9, CardDexScreen.applyAlpha(-15458506, alpha), CardDexScreen.applyAlpha(-15854042, alpha));
            ModernRenderer.drawGlassRect(ctx, modalX + 1, modalY + 1, 324,
                    30, 9, CardDexScreen.applyAlpha(369098751, alpha));
            ctx.method_25294(modalX + 14, modalY + 31, modalX + INFO_MODAL_W - 14, modalY + 32,
                    CardDexScreen.applyAlpha(1077460472, alpha));
            ctx.method_25303(this.field_22793, "\u2726 " + this.tr("OBTENTION D'XP", "XP REWARDS"), modalX + 14, modalY + 10,
                    CardDexScreen.applyAlpha(-1, alpha));
            int closeX = modalX + INFO_MODAL_W - 22;
            boolean closeOver = this.inside(mouseX, mouseY, closeX, modalY + 7, 14, 14);
            ModernRenderer.drawRoundedRect(ctx, closeX, modalY + 7, 14, 14, 3,
                    CardDexScreen.applyAlpha(closeOver ? -1096636 : 1089422404, alpha));
            ctx.method_25300(this.field_22793, "\u00d7", closeX + 7, modalY + 9, CardDexScreen.applyAlpha(-1, alpha));
            ctx.method_25303(this.field_22793, this.tr("XP de base par nouvelle carte \u2605", "Base XP per new \u2605 card"),
                    modalX + 14, modalY + 42, CardDexScreen.applyAlpha(GOLD, alpha));
            // Two columns at +14 and +166, three rows 16 px apart. The index arguments pick
            // colours from RARITY_COLORS and must match the rarity id next to them.
            this.drawXpRarity(ctx, modalX + 14, modalY + 59, 0, "common", 75, alpha);
            this.drawXpRarity(ctx, modalX + 166, modalY + 59, 1, "uncommon", 125, alpha);
            this.drawXpRarity(ctx, modalX + 14, modalY + 75, 2, "rare", 150, alpha);
            this.drawXpRarity(ctx, modalX + 166, modalY + 75, 3, "epic", 250, alpha);
            this.drawXpRarity(ctx, modalX + 14, modalY + 91, 4, "legendary", 750, alpha);
            this.drawXpRarity(ctx, modalX + 166, modalY + 91, 5, "shiny", 1250, alpha);
            ctx.method_25294(modalX + 14, modalY + 113, modalX + INFO_MODAL_W - 14, modalY + 114,
                    CardDexScreen.applyAlpha(1076114509, alpha));
            String[] notes = this.en() ? new String[] {
                    "\u2022 Card seen in inventory: \u00bc of its rarity XP.",
                    "\u2022 New \u2605 card pulled from a booster: full rarity XP.",
                    "\u2022 Grade 8: +25% once; grade 10: another +25%.",
                    "\u2022 The same effective XP goes to Global and Collector.",
                    "\u2022 XP boosts, login streak and server multiplier apply."
            }
                    : new String[] {
                    "\u2022 Carte vue dans l'inventaire : \u00bc de son XP de raret\u00e9.",
                    "\u2022 Nouvelle carte \u2605 d'un booster : XP de raret\u00e9 complet.",
                    "\u2022 Note 8 : +25 % une fois ; note 10 : encore +25 %.",
                    "\u2022 Le m\u00eame XP effectif va en G\u00e9n\u00e9ral et Collectionneur.",
                    "\u2022 Boost XP, s\u00e9rie de connexion et multiplicateur serveur appliqu\u00e9s."
            };
            // Each note may wrap onto several lines; drawWrapped returns the y after the last
            // line, and 2 px are added between notes.
            int lineY = modalY + 124;
            for (String note : notes) {
                lineY = this.drawWrapped(ctx, note, modalX + 15, lineY, 296,
                        CardDexScreen.applyAlpha(-4668449, alpha));
                lineY += 2;
            }
        } finally {
            RenderSystem.enableDepthTest();
            ctx.method_51448().method_22909();
        }
    }

    /**
     * The label is drawn in the rarity colour, and the XP amount is right-aligned so it ends 134
     * px from labelX, inside the 152 px column spacing.
     */
    private void drawXpRarity(class_332 ctx, int labelX, int labelY, int rarityIndex, String rarityId, int amount,
            float alpha) {
        String label = CardDexData.getRarityLabel(rarityId, this.en());
        ctx.method_25303(this.field_22793, label, labelX, labelY,
                CardDexScreen.applyAlpha(RARITY_COLORS[rarityIndex], alpha));
        String xp = "+" + amount + " XP";
        ctx.method_25303(this.field_22793, xp, labelX + 134 - this.field_22793.method_1727(xp), labelY,
                CardDexScreen.applyAlpha(-1, alpha));
    }

    private int drawWrapped(class_332 ctx, String text, int lineX, int lineY, int maxWidth, int color) {
        List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(text), maxWidth);
        for (class_5481 line : lines) {
            ctx.method_35720(this.field_22793, line, lineX, lineY, color);
            lineY += 10;
        }
        return lineY;
    }

    private void renderCentered(class_332 ctx, String message, int color, int drawTop) {
        // x + 170 lies near the middle of the grid area, which runs from x + 14 to x + 335, and
        // drawTop + 160 is about halfway down the grid rows.
        ctx.method_25300(this.field_22793, message, this.x + 170, drawTop + 160, color);
    }

    private void drawProgress(class_332 ctx, int px, int py, int w, int percent, float alpha) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, w, 8, 4,
                CardDexScreen.applyAlpha(-16117732, alpha), CardDexScreen.applyAlpha(-14799548, alpha), 1);
        // The fill is clamped to the inner w − 2 px. Example: w = 160 and 31% give 158 × 31 / 100
        // = 48 px. A 0 fill skips the gradient entirely.
        int filled = Math.max(0, Math.min(w - 2, (w - 2) * percent / 100));
        if (filled > 0) {
            ctx.method_25296(px + 1, py + 1, px + 1 + filled, py + 7,
                    CardDexScreen.applyAlpha(CYAN, alpha), CardDexScreen.applyAlpha(GOLD, alpha));
        }
    }

    /**
     * Clamps to 0..getTotalPages() − 1 and plays the click only when the page actually changes, so
     * scrolling or arrowing past an end is silent. With 0 total pages, min(−1, …) is raised back
     * to 0.
     */
    private void changePage(int delta) {
        int nextPage = Math.max(0, Math.min(CardDexData.getTotalPages() - 1, this.page + delta));
        if (nextPage == this.page) {
            return;
        }
        this.page = nextPage;
        this.playClick();
    }

    /**
     * The search may not exist yet, so an empty query is passed in that case. The page goes back
     * to 0 and the selection is cleared, because the filtered list and its pages may have changed.
     */
    private void applyFilters() {
        CardDexData.applyFilters(this.rarity, this.status,
                this.search == null ? "" : this.search.method_1882(), this.sortMode);
        this.page = 0;
        this.selected = null;
    }

    /**
     * Charge le CardDex via CardDexNetworkClient.
     */
    private void fetch() {
        this.loading = true;
        this.error = "";
        // On success, CardDexData loads the JSON and then runs the callback, which ends loading
        // and re-applies the filters to the new data. Failures are moved onto the client thread
        // with execute before touching screen fields.
        CardDexNetworkClient.fetchDex("cobblemon_academy", json -> CardDexData.loadFromJsonOnClientThread(json, () -> {
            this.loading = false;
            this.applyFilters();
        }), failure -> class_310.method_1551().execute(() -> {
            this.loading = false;
            this.error = failure;
        }));
    }

    /**
     * Only button 0 is handled here, and the checks run in priority order. Close always works,
     * even over the modal. An open modal or sort menu takes every click. Then come the sort
     * button, the info button, paging, filter chips and cards. Anything unmatched falls through to
     * super, which includes clicks on the search field.
     */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int closeX = this.x + PANEL_W - 24;
            int closeY = this.y + 7;
            if (this.inside(mouseX, mouseY, closeX, closeY, 16, 16)) {
                this.method_25419();
                this.playClick();
                return true;
            }
            // While the modal is open, a click on its close box or anywhere outside it closes the
            // modal; clicks inside are swallowed so nothing under it reacts.
            if (this.xpInfoOpen) {
                int modalX = this.x + 107;
                int modalY = this.y + 31;
                int modalCloseX = modalX + INFO_MODAL_W - 22;
                if (this.inside(mouseX, mouseY, modalCloseX, modalY + 7, 14, 14)
                        || !this.inside(mouseX, mouseY, modalX, modalY, INFO_MODAL_W, INFO_MODAL_H)) {
                    this.xpInfoOpen = false;
                    this.playClick();
                }
                return true;
            }
            int sortX = this.sortButtonX();
            int sortY = this.y + 30;
            // With the menu open, a row click picks that mode. Any other click only closes the
            // menu and is consumed, so it does not also hit what lies beneath.
            if (this.sortMenuOpen) {
                int menuY = this.y + 48;
                if (this.inside(mouseX, mouseY, sortX, menuY, 66, 16)) {
                    this.selectSortMode(CardDexData.SortMode.CATALOG);
                    return true;
                }
                if (this.inside(mouseX, mouseY, sortX, menuY + 16, 66, 16)) {
                    this.selectSortMode(CardDexData.SortMode.RARITY);
                    return true;
                }
                this.sortMenuOpen = false;
                this.playClick();
                return true;
            }
            if (this.inside(mouseX, mouseY, sortX, sortY, 66, 16)) {
                this.sortMenuOpen = true;
                this.playClick();
                return true;
            }
            // Opening the info modal also closes the sort menu and removes focus from the search
            // field through method_25365(false).
            if (this.inside(mouseX, mouseY, this.infoButtonX(), this.y + FOOTER_BUTTON_Y, 96, 17)) {
                this.xpInfoOpen = true;
                this.sortMenuOpen = false;
                if (this.search != null) {
                    this.search.method_25365(false);
                }
                this.playClick();
                return true;
            }
            // The same enable conditions as renderFooter, so a disabled button never reacts.
            if (!this.loading && this.error.isBlank() && this.page > 0
                    && this.inside(mouseX, mouseY, this.x + 14, this.y + FOOTER_BUTTON_Y, 68, 17)) {
                this.changePage(-1);
                return true;
            }
            if (!this.loading && this.error.isBlank()
                    && this.page < CardDexData.getTotalPages() - 1
                    && this.inside(mouseX, mouseY, this.x + NEXT_X, this.y + FOOTER_BUTTON_Y, 68, 17)) {
                this.changePage(1);
                return true;
            }
            // The filter and card hit zones mirror renderFilters and renderGrid exactly, including
            // the wider French uncommon chip.
            if (!this.loading && this.error.isBlank()) {
                int i;
                int fy = this.y + 44;
                String[] values = new String[] { "all", "common", "uncommon", "rare", "epic", "legendary", "shiny" };
                int cursor = this.x + 14;
                for (i = 0; i < values.length; ++i) {
                    int w = i == 0 ? 30 : (i == 2 && !this.en() ? 20 : 16);
                    if (this.inside(mouseX, mouseY, cursor, fy, w, 15)) {
                        this.rarity = values[i];
                        this.applyFilters();
                        this.playClick();
                        return true;
                    }
                    cursor += w + 3;
                }
                String[] statusValues = new String[] { "all", "obtained", "seen", "not_obtained" };
                int[] statusWidths = new int[] { 28, 18, 30, 36 };
                int statusX = this.x + 184;
                for (i = 0; i < statusValues.length; ++i) {
                    if (this.inside(mouseX, mouseY, statusX, fy, statusWidths[i], 15)) {
                        this.status = statusValues[i];
                        this.applyFilters();
                        this.playClick();
                        return true;
                    }
                    statusX += statusWidths[i] + 3;
                }
                // Only cards that exist on the current page are tested, so clicks on empty
                // placeholder slots fall through to super.
                List<CardDexData.CardTemplate> cards = CardDexData.getPage(this.page);
                for (i = 0; i < cards.size(); ++i) {
                    int cx = this.x + 14 + i % 4 * 82;
                    int cy = this.y + 64 + i / 4 * 71;
                    if (!this.inside(mouseX, mouseY, cx, cy, 75, 66))
                        continue;
                    this.selected = cards.get(i);
                    this.playClick();
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    private void selectSortMode(CardDexData.SortMode mode) {
        // A null mode falls back to catalogue order. Choosing a mode re-filters, which resets to
        // page 0 and clears the selection.
        this.sortMode = mode == null ? CardDexData.SortMode.CATALOG : mode;
        this.sortMenuOpen = false;
        this.applyFilters();
        this.playClick();
    }

    /**
     * Scrolling down moves to the next page and scrolling up to the previous one. The wheel is
     * always consumed, and ignored while an overlay is open.
     */
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (this.xpInfoOpen || this.sortMenuOpen) {
            return true;
        }
        if (vertical < 0.0) {
            this.changePage(1);
        } else if (vertical > 0.0) {
            this.changePage(-1);
        }
        return true;
    }

    /**
     * While the modal or sort menu is open, every key is swallowed; only keyCode 256 closes the
     * overlay.
     */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (this.xpInfoOpen) {
            if (keyCode == 256) {
                this.xpInfoOpen = false;
                this.playClick();
            }
            return true;
        }
        if (this.sortMenuOpen) {
            if (keyCode == 256) {
                this.sortMenuOpen = false;
                this.playClick();
            }
            return true;
        }
        // keyCode 263 and 262 page backward and forward only while search.method_25370() is false,
        // so the same keys still work inside the text field when it has focus.
        if (keyCode == 263 && this.search != null && !this.search.method_25370()) {
            this.changePage(-1);
            return true;
        }
        if (keyCode == 262 && this.search != null && !this.search.method_25370()) {
            this.changePage(1);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters are dropped while an overlay is open, so the search field cannot change
     * behind it.
     */
    public boolean method_25400(char chr, int modifiers) {
        if (this.xpInfoOpen || this.sortMenuOpen) {
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    /**
     * Bounds are half-open: a 16 px box at 100 accepts 100 through 115.999 but not 116.
     */
    private boolean inside(double mx, double my, int bx, int by, int bw, int bh) {
        return mx >= (double) bx && mx < (double) (bx + bw) && my >= (double) by && my < (double) (by + bh);
    }

    /**
     * Matching ignores case. Unknown or null rarities fall back to the first colour, the common
     * one.
     */
    private int rarityColor(String value) {
        for (int i = 0; i < RARITIES.length; ++i) {
            if (!RARITIES[i].equalsIgnoreCase(value))
                continue;
            return RARITY_COLORS[i];
        }
        return RARITY_COLORS[0];
    }

    /**
     * Drops one trailing character at a time until the text fits in pixels or only one character
     * is left, and appends an ellipsis only when something was cut. A null value yields the
     * question mark with the ellipsis, because the final equals check against null fails.
     */
    private String trim(String value, int pixels) {
        String result = value == null ? "?" : value;
        while (result.length() > 1 && this.field_22793.method_1727(result) > pixels) {
            result = result.substring(0, result.length() - 1);
        }
        return result.equals(value) ? result : result + "\u2026";
    }

    /**
     * Zero or negative timestamps show an em dash. Others print day and month in the system time
     * zone, for example 05/11.
     */
    private String date(long timestamp) {
        if (timestamp <= 0L)
            return "\u2014";
        return DateTimeFormatter.ofPattern("dd/MM", Locale.ROOT)
                .format(Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()));
    }

    /**
     * Plays class_3417.field_15015 through class_1109.method_47978 with 1.0f on the client from
     * class_310.method_1551(). It is used for every accepted click and key action.
     */
    private void playClick() {
        class_310.method_1551().method_1483()
                .method_4873(class_1109.method_47978((class_6880) class_3417.field_15015, 1.0f));
    }

    public boolean method_25421() {
        return false;
    }

    /**
     * The body is empty, so this override draws nothing; the full-window fill for this screen
     * comes from the start of method_25394.
     */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }
}
