/*
 * Shows a centered board of group listings fetched through GroupApiService, with a collapsible
 * filter sidebar, a detail pane for the selected listing and a two-column scrolling card grid.
 * Activity type, entry mode and search text go to the server with each fetch, while minimum free
 * slots, maximum price and the open-only toggle are checked on the client against each returned
 * page. refreshListings restarts from page zero and bumps a generation counter so late replies are
 * dropped, and scrolling near the bottom calls loadNextPage for the following page. Rendering
 * records which card is under the mouse and the click handler reads that value, so card hit tests
 * depend on the last drawn frame. Join, leave and dissolve go through GroupApiService, with
 * confirmation screens for leave and dissolve, and then update GroupSessionManager and the local
 * party.
 */
package net.velneza.portalteams;

import java.util.ArrayList;
import java.util.List;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.portalteams.rendering.PortalTeamsButton;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_437;

/**
 * Dungeon & Portal group screen.
 */
public class PortalDungeonNpcScreen extends class_437 {

    /**
     * SIDE_W is the width of the left column holding both the filters and the detail pane; the
     * divider, handleDetailClick and the scroll handler all derive their x ranges from it.
     * HEADER_H is the title bar height, and most vertical offsets below start at y + HEADER_H.
     */
    private static final int SIDE_W = 220;
    private static final int HEADER_H = 30;

    /**
     * Colors are packed with alpha in the top byte, so opaque values appear as negative signed
     * ints.
     */
    private static final int COLOR_BG = -15920873;
    private static final int COLOR_HEADER = -16710647;
    private static final int COLOR_PANEL = -15328478;
    private static final int COLOR_PANEL2 = -14933197;
    private static final int COLOR_ACCENT = -8689426;
    private static final int COLOR_TEXT = -1643021;
    private static final int COLOR_SUB = -7629666;
    private static final int COLOR_CARD = -14604755;
    private static final int COLOR_CARD_HOV = -13814981;
    private static final int COLOR_SEPARATOR = -13617603;

    private static final int COLOR_DUNGEON = -29630;
    private static final int COLOR_RAID = -47273;
    private static final int COLOR_HIDEOUT = -5411841;
    private static final int COLOR_FARM = -13707917;
    /**
     * COLOR_FREE holds the same value as COLOR_FARM, so free entry and the farm activity share one
     * color on cards.
     */
    private static final int COLOR_FREE = -13707917;
    private static final int COLOR_PAID = -38037;

    /**
     * Each card is CARD_H tall with CARD_M pixels of gap, laid out COLS wide, so one grid row
     * takes CARD_H + CARD_M = 79 pixels of scroll height.
     */
    private static final int CARD_H = 75, CARD_M = 4, COLS = 2;

    /**
     * A null filterType or filterMode means no restriction, matching the "All" button whose slot
     * in the type and mode arrays is null. Both are sent to the server with each fetch.
     */
    private GroupListing.ActivityType filterType = null;
    private GroupListing.EntryMode filterMode = null;
    /**
     * Client-side filters applied to each received page: filterOpen keeps only OPEN listings, a
     * filterMaxPrice of zero or less means no price limit, and filterMinSlots is the number of
     * free places a listing must still have, kept at least 1 by applyFilters.
     */
    private boolean filterOpen = true;
    private int filterMaxPrice = 0;
    private int filterMinSlots = 1;

    private final List<GroupListing> listings = new ArrayList<>();
    /**
     * selected first holds the card's copy from the list and is then replaced by the full listing
     * fetched for it; null shows the placeholder text in the detail pane.
     */
    private GroupListing selected = null;
    /**
     * loading is true until the first reply of a refresh arrives, and it drives the "Loading..."
     * placeholder only while the list is empty.
     */
    private boolean loading = true;
    private String errorMsg = null;
    private String statusMsg = null;
    private int scrollOffset = 0;
    private int detailScrollOffset = 0;
    private int hoveredCard = -1;
    /**
     * isRefreshing stays true while a first-page or next-page fetch is in flight, which stops
     * loadNextPage from overlapping requests.
     */
    private boolean isRefreshing = false;
    /**
     * Incremented by each refreshListings call; callbacks compare the value they captured against
     * it.
     */
    private long refreshGeneration = 0;
    /**
     * Set by the search field's change callback; searchRefreshAt holds the wall-clock time in
     * milliseconds after which method_25393 runs the refresh.
     */
    private boolean searchDirty = false;
    private long searchRefreshAt = 0;
    private final String initialListingId;
    /**
     * Both are copied from the last server response; loadNextPage asks for currentPage + 1 while
     * fewer listings are held than totalListings.
     */
    private int currentPage = 0;
    private int totalListings = 0;

    private class_342 searchField;
    private class_342 maxPriceField, minSlotsField;
    private PortalTeamsButton applyFiltersButton;
    /**
     * Starts collapsed, so the price and slot fields are hidden until the FILTERS title is
     * clicked.
     */
    private boolean filtersExpanded = false;

    /**
     * Opens the board with no listing preselected.
     */
    public PortalDungeonNpcScreen() {
        this(null);
    }

    /**
     * When initialListingId is non-blank, method_25426 fetches that listing and shows it in the
     * detail pane. The title string is picked once here from the current language.
     */
    public PortalDungeonNpcScreen(String initialListingId) {
        super(class_2561.method_30163(LanguageUtil.isEnglish() ? "Team Board" : "Tableau des Équipes"));
        this.initialListingId = initialListingId;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The menu is 80% of the screen in each direction and centered: a 500 by 300 screen gives
        // menuW 400, menuH 240, x 50 and y 30. The same four values are recomputed in rendering,
        // clicking and scrolling.
        int menuW = (int) (this.field_22789 * 0.8);
        int menuH = (int) (this.field_22790 * 0.8);
        int x = (this.field_22789 - menuW) / 2;
        int y = (this.field_22790 - menuH) / 2;

        searchField = new class_342(
                this.field_22793, x + menuW / 2 - 100, y + 15 - 8, 160, 16, class_2561.method_30163(""));
        searchField.method_47404(class_2561.method_30163(LanguageUtil.isEnglish() ? "Search..." : "Rechercher..."));
        searchField.method_1880(60);
        // Debounce: refresh shortly after the last keystroke
        searchField.method_1863(s -> {
            searchDirty = true;
            // Each keystroke pushes the deadline 300 ms later, so typing three characters quickly
            // triggers one refresh about 300 ms after the last one rather than three.
            searchRefreshAt = System.currentTimeMillis() + 300;
        });
        this.method_37063(searchField);

        this.method_37063(new PortalTeamsButton(x + menuW - 108, y + 15 - 9, 102, 18,
                class_2561.method_30163(LanguageUtil.isEnglish() ? "+ Create Group" : "+ Créer Groupe"),
                b -> openCreate(), COLOR_ACCENT, -7114533, -5745161));

        // Price and slot inputs are built at their expanded-panel row, y + HEADER_H + 122, and
        // hidden by updateWidgetPositions while the panel is collapsed.
        maxPriceField = new class_342(
                this.field_22793, x + 8, y + HEADER_H + 122, 80, 14, class_2561.method_30163(""));
        maxPriceField.method_47404(class_2561.method_30163(LanguageUtil.isEnglish() ? "Max Price" : "Prix Max"));
        maxPriceField.method_1880(8);
        this.method_37063(maxPriceField);

        minSlotsField = new class_342(
                this.field_22793, x + 92, y + HEADER_H + 122, 50, 14, class_2561.method_30163(""));
        minSlotsField.method_47404(class_2561.method_30163(LanguageUtil.isEnglish() ? "Slots" : "Places"));
        minSlotsField.method_1880(2);
        this.method_37063(minSlotsField);

        applyFiltersButton = new PortalTeamsButton(x + 8, y + HEADER_H + 144, SIDE_W - 16, 16,
                class_2561.method_30163(LanguageUtil.isEnglish() ? "Apply Filters" : "Appliquer Filtres"),
                b -> applyFilters(), COLOR_CARD, COLOR_CARD_HOV, COLOR_ACCENT);
        this.method_37063(applyFiltersButton);

        // Must run after all three filter widgets exist, because it hides or moves them according
        // to filtersExpanded.
        updateWidgetPositions();

        // Fetches page zero; the optional initial listing request below runs independently, and
        // each reply sets only its own field.
        refreshListings();
        if (initialListingId != null && !initialListingId.isBlank()) {
            GroupApiService.get().fetchListing(initialListingId, listing -> this.selected = listing,
                    err -> this.errorMsg = err);
        }
    }

    /**
     * Height of the top-left filter block; renderDetailPanel and the scroll handler place the
     * detail pane below it. Expanded gives 186, collapsed gives 64.
     */
    private int getFilterPanelHeight() {
        return filtersExpanded ? (HEADER_H + 156) : (HEADER_H + 34);
    }

    /**
     * Called from method_25426 and whenever the filter title is clicked. Collapsed, the price and
     * slot fields have field_22764 cleared while the apply button keeps it set and moves up to y +
     * HEADER_H + 22, below the title and above the count line at +44. Expanded, all three return
     * to the rows drawn by renderFiltersPanel. The null checks let it run before the widgets are
     * built.
     */
    private void updateWidgetPositions() {
        int menuW = (int) (this.field_22789 * 0.8);
        int menuH = (int) (this.field_22790 * 0.8);
        int x = (this.field_22789 - menuW) / 2;
        int y = (this.field_22790 - menuH) / 2;
        if (filtersExpanded) {
            if (maxPriceField != null) {
                maxPriceField.field_22764 = true;
                maxPriceField.method_46419(y + HEADER_H + 122);
            }
            if (minSlotsField != null) {
                minSlotsField.field_22764 = true;
                minSlotsField.method_46419(y + HEADER_H + 122);
            }
            if (applyFiltersButton != null) {
                applyFiltersButton.field_22764 = true;
                applyFiltersButton.method_46419(y + HEADER_H + 144);
            }
        } else {
            if (maxPriceField != null) {
                maxPriceField.field_22764 = false;
            }
            if (minSlotsField != null) {
                minSlotsField.field_22764 = false;
            }
            if (applyFiltersButton != null) {
                applyFiltersButton.field_22764 = true;
                applyFiltersButton.method_46419(y + HEADER_H + 22);
            }
        }
    }

    /**
     * Checks the debounce deadline on every call; only once it has passed is the flag cleared and
     * one refresh started, so a burst of keystrokes ends in a single request.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        if (searchDirty && System.currentTimeMillis() >= searchRefreshAt) {
            searchDirty = false;
            refreshListings();
        }
    }

    /**
     * Starts a fresh result set: page, total, list and scroll are reset before the request so the
     * list panel shows "Loading..." instead of stale cards. Type, mode and search text are sent to
     * the server; free slots, price and open state are checked here against each returned listing.
     */
    private void refreshListings() {
        // Responses from older generations are ignored
        long generation = ++refreshGeneration;
        currentPage = 0;
        totalListings = 0;
        isRefreshing = true;
        loading = true;
        errorMsg = null;
        listings.clear();
        scrollOffset = 0;
        GroupApiService.get()
                .fetchListings(filterType, filterMode, searchField != null ? searchField.method_1882() : null, 0,
                        resp -> {
                            // A newer refresh has started since this request, so this page would
                            // mix with the new filters; it is dropped without touching any state,
                            // including isRefreshing, which the newer request owns.
                            if (generation != refreshGeneration) {
                                return;
                            }
                            loading = false;
                            isRefreshing = false;
                            if (resp != null && resp.listings != null) {
                                currentPage = resp.page;
                                totalListings = resp.total;
                                for (GroupListing g : resp.listings) {
                                    // Free places are maxMembers minus current members: with 5 max
                                    // and 3 members there are 2, which passes the default minimum
                                    // of 1 but fails a minimum of 3.
                                    boolean okSlots = g.maxMembers - g.getMemberCount() >= filterMinSlots;
                                    boolean okPrice = filterMaxPrice <= 0 || g.price <= filterMaxPrice;
                                    boolean okOpen = !filterOpen || g.status == GroupListing.Status.OPEN;
                                    // A listing whose id is already held is skipped, so an id
                                    // returned twice, within a page or across pages, shows once.
                                    if (okSlots && okPrice && okOpen
                                            && listings.stream().noneMatch(existing -> existing.id.equals(g.id))) {
                                        listings.add(g);
                                    }
                                }
                            }
                        }, err -> {
                            if (generation != refreshGeneration) {
                                return;
                            }
                            loading = false;
                            isRefreshing = false;
                            errorMsg = err;
                        });
    }

    /**
     * Appends the next server page to the current list. It does nothing while a fetch is in flight
     * or when the held count already reaches totalListings. Unlike refreshListings it keeps the
     * generation unchanged, so a refresh started meanwhile makes this reply stale.
     */
    private void loadNextPage() {
        if (!isRefreshing && listings.size() < totalListings) {
            long generation = refreshGeneration;
            isRefreshing = true;
            GroupApiService.get()
                    .fetchListings(filterType, filterMode, searchField != null ? searchField.method_1882() : null,
                            currentPage + 1, resp -> {
                                if (generation != refreshGeneration) {
                                    return;
                                }
                                isRefreshing = false;
                                if (resp != null && resp.listings != null) {
                                    currentPage = resp.page;
                                    totalListings = resp.total;
                                    for (GroupListing group : resp.listings) {
                                        // Filters and de-duplicates each listing exactly as
                                        // refreshListings does.
                                        boolean okSlots = group.maxMembers - group.getMemberCount() >= filterMinSlots;
                                        boolean okPrice = filterMaxPrice <= 0 || group.price <= filterMaxPrice;
                                        boolean okOpen = !filterOpen || group.status == GroupListing.Status.OPEN;
                                        if (okSlots && okPrice && okOpen
                                                && listings.stream().noneMatch(existing -> existing.id.equals(group.id))) {
                                            listings.add(group);
                                        }
                                    }
                                }
                            }, err -> {
                                if (generation != refreshGeneration) {
                                    return;
                                }
                                isRefreshing = false;
                                // errorMsg is shown in the list panel only when the list is empty,
                                // so a failed next page leaves the existing cards displayed.
                                errorMsg = err;
                            });
        }
    }

    /**
     * Reads the two text inputs and then refetches from page zero. Any parse failure, including an
     * empty field, resets the value: price becomes 0, meaning no limit, and slots become 1. Slots
     * are clamped below at 1, so "0" or "-3" also give 1, while a negative price such as "-5" is
     * kept but acts as no limit because only positive limits are checked.
     */
    private void applyFilters() {
        try {
            filterMaxPrice = Integer.parseInt(maxPriceField.method_1882().trim());
        } catch (Exception e) {
            filterMaxPrice = 0;
        }
        try {
            filterMinSlots = Math.max(1, Integer.parseInt(minSlotsField.method_1882().trim()));
        } catch (Exception e) {
            filterMinSlots = 1;
        }
        refreshListings();
    }

    /**
     * The empty body replaces the inherited version; method_25394 draws its own blurred backdrop
     * and dim layer instead.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /**
     * Draws back to front: blurred backdrop, a translucent black overlay, the menu body, header,
     * left column and divider, then filters, detail pane and card grid. super.method_25394 comes
     * after the panels so the text fields and buttons appear on top of them. The status line sits
     * just below the menu.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        int menuW = (int) (this.field_22789 * 0.8);
        int menuH = (int) (this.field_22790 * 0.8);
        int x = (this.field_22789 - menuW) / 2;
        int y = (this.field_22790 - menuH) / 2;

        ModernRenderer.drawBlurredBackground(ctx, 0, 0, this.field_22789, this.field_22790);
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0x40000000);
        ctx.method_25294(x, y, x + menuW, y + menuH, COLOR_BG);

        ctx.method_25294(x, y, x + menuW, y + HEADER_H, COLOR_HEADER);
        ctx.method_25303(this.field_22793,
                PortalTeamsI18n.tr("Équipes Portail & Donjon", "Portal & Dungeon Teams"),
                x + 10, y + 15 - 4, COLOR_ACCENT);

        ctx.method_25294(x, y + HEADER_H, x + SIDE_W, y + menuH, COLOR_PANEL);
        ctx.method_25294(x + SIDE_W, y + HEADER_H, x + SIDE_W + 1, y + menuH, COLOR_SEPARATOR);

        renderFiltersPanel(ctx, x, y, mouseX, mouseY);
        renderDetailPanel(ctx, x, y, menuW, menuH, mouseX, mouseY);
        renderListPanel(ctx, x, y, menuW, menuH, mouseX, mouseY);

        super.method_25394(ctx, mouseX, mouseY, delta);

        if (statusMsg != null) {
            ctx.method_25300(this.field_22793, statusMsg, this.field_22789 / 2, y + menuH + 5, 0xFFFFFF);
        }
    }

    /**
     * Positions here must match handleFilterClicks: the type buttons start at y + HEADER_H + 29,
     * the mode buttons at +73 and the open-only box at +106, each built from the same running
     * increments of py.
     */
    private void renderFiltersPanel(class_332 ctx, int x, int y, int mx, int my) {
        int py = y + HEADER_H + 6;
        int px = x + 8;

        // Title with arrow
        boolean isEn = LanguageUtil.isEnglish();
        ctx.method_25303(this.field_22793, (isEn ? "FILTERS" : "FILTRES") + (filtersExpanded ? " ▼" : " >"),
                px, py, COLOR_SUB);

        if (filtersExpanded) {
            py += 12;
            ctx.method_25303(this.field_22793, isEn ? "Activity Type" : "Type d'Activité", px, py, COLOR_TEXT);
            py += 11;

            String[] typeLabels = isEn
                    ? new String[] {"All", "Dungeon", "Raid", "Hideout", "Portal"}
                    : new String[] {"Tout", "Donjon", "Raid", "Repaire", "Portail"};
            GroupListing.ActivityType[] types = {null, GroupListing.ActivityType.DUNGEON,
                    GroupListing.ActivityType.RAID, GroupListing.ActivityType.HIDEOUT,
                    GroupListing.ActivityType.PORTAL_FARM};
            // Buttons fill a grid three across: index i goes to column i % 3 and row i / 3, so
            // "Raid" (i = 2) sits at px + 100 on the first row and "Portal" (i = 4) at px + 50 on
            // the second.
            for (int i = 0; i < typeLabels.length; i++) {
                boolean sel = filterType == types[i];
                int bx = px + (i % 3) * 50;
                int by = py + (i / 3) * 16;
                ctx.method_25294(bx, by, bx + 47, by + 13, sel ? COLOR_ACCENT : COLOR_CARD);
                ctx.method_25300(this.field_22793, typeLabels[i], bx + 23, by + 2, sel ? COLOR_BG : COLOR_SUB);
            }
            py += 33;

            ctx.method_25303(this.field_22793, isEn ? "Group Style" : "Style de Groupe", px, py, COLOR_TEXT);
            py += 11;

            String[] modeLabels = isEn
                    ? new String[] {"All", "Free", "BYOK", "Paid", "Sell", "Teams"}
                    : new String[] {"Tout", "Gratuit", "Clé", "Payant", "Vente", "Farm"};
            GroupListing.EntryMode[] modes = {null, GroupListing.EntryMode.FREE, GroupListing.EntryMode.BYOK,
                    GroupListing.EntryMode.PAID, GroupListing.EntryMode.SELL, GroupListing.EntryMode.FARM_TEAM};
            int mw = 66;
            // Mode buttons are 66 wide with a 2 pixel gap, giving columns at px, px + 68 and px +
            // 136; the six entries fill exactly two rows.
            for (int i = 0; i < modeLabels.length; i++) {
                boolean sel = filterMode == modes[i];
                int bx = px + (i % 3) * (mw + 2);
                int by = py + (i / 3) * 16;
                ctx.method_25294(bx, by, bx + mw, by + 13, sel ? COLOR_ACCENT : COLOR_CARD);
                ctx.method_25300(this.field_22793, modeLabels[i], bx + mw / 2, by + 2, sel ? COLOR_BG : COLOR_SUB);
            }
            py += 33;

            // Open only checkbox
            ctx.method_25294(px, py, px + 13, py + 13, filterOpen ? COLOR_ACCENT : COLOR_CARD);
            ctx.method_25303(this.field_22793, filterOpen ? "✓" : " ", px + 3, py + 2, COLOR_BG);
            ctx.method_25303(this.field_22793, isEn ? "Open groups only" : "Groupes ouverts uniquement",
                    px + 17, py + 2, COLOR_TEXT);
        }

        // Count indicator
        int lineY = y + HEADER_H + (filtersExpanded ? 166 : 44);
        // The separator and count sit at +166 when expanded, below the checkbox row, and at +44
        // when collapsed, below the apply button. The count is the number of listings held after
        // client-side filtering, not the server total.
        ctx.method_25294(px, lineY, px + SIDE_W - 16, lineY + 1, COLOR_SEPARATOR);
        ctx.method_25303(this.field_22793,
                isEn ? (listings.size() + " groups found") : (listings.size() + " groupes trouvés"),
                px, lineY + 6, COLOR_SUB);
    }

    /**
     * Lays out cards in a clipped area right of the sidebar and records which visible card is
     * under the mouse in hoveredCard, which method_25402 reads on the next click. Placeholders are
     * chosen in order: loading with nothing held, an error with nothing held, then an empty
     * result.
     */
    private void renderListPanel(class_332 ctx, int x, int y, int menuW, int menuH, int mx, int my) {
        int listX = x + SIDE_W + 12;
        int listY = y + HEADER_H + 8;
        int listW = menuW - SIDE_W - 20;
        int listH = menuH - HEADER_H - 16;

        ctx.method_44379(listX, listY, listX + listW, listY + listH);
        // Reset every frame so a card scrolled away or a mouse moved off no longer counts as
        // hovered.
        hoveredCard = -1;
        boolean isEn = LanguageUtil.isEnglish();

        if (loading && listings.isEmpty()) {
            ctx.method_25300(this.field_22793, isEn ? "Loading..." : "Chargement...",
                    listX + listW / 2, listY + listH / 2, COLOR_SUB);
        } else if (errorMsg != null && listings.isEmpty()) {
            ctx.method_25300(this.field_22793, (isEn ? "Error: " : "Erreur: ") + errorMsg,
                    listX + listW / 2, listY + listH / 2, 0xFFFF0000);
        } else if (listings.isEmpty()) {
            ctx.method_25300(this.field_22793, isEn ? "No groups" : "Aucun groupe",
                    listX + listW / 2, listY + listH / 2 - 8, COLOR_SUB);
        } else {
            // Card width splits the list width minus one gap between the columns: with listW 400,
            // cardW is 198, and card i = 3 lands at row 1, column 1, so cx = listX + 202 and cy =
            // listY + 79 - scrollOffset.
            int cardW = (listW - CARD_M) / COLS;
            for (int i = 0; i < listings.size(); i++) {
                int row = i / COLS;
                int col = i % COLS;
                int cx = listX + col * (cardW + CARD_M);
                int cy = listY + row * (CARD_H + CARD_M) - scrollOffset;

                // Only cards within the visible area
                if (cy + CARD_H > listY && cy < listY + listH) {
                    boolean hov = mx >= cx && mx <= cx + cardW && my >= cy && my <= cy + CARD_H;
                    // The selected card is highlighted too, matched by id because selected may be
                    // a separately fetched object.
                    boolean selCard = selected != null && selected.id.equals(listings.get(i).id);
                    if (hov) {
                        hoveredCard = i;
                    }
                    renderListCard(ctx, listings.get(i), cx, cy, cardW, hov || selCard);
                }
            }
        }
        ctx.method_44380();
    }

    /**
     * Draws one card: type label and bottom stripe in the type color, tier and member count
     * right-aligned at the top, up to two wrapped title lines, leader name bottom-left and entry
     * mode bottom-right in the mode color.
     */
    private void renderListCard(class_332 ctx, GroupListing g, int x, int y, int w, boolean highlight) {
        int bg = highlight ? COLOR_CARD_HOV : COLOR_PANEL2;
        ctx.method_25294(x, y, x + w, y + CARD_H, bg);

        if (highlight) {
            ctx.method_25294(x, y, x + w, y + 1, COLOR_ACCENT);
        }

        // Status bar (type color)
        int stripe = getTypeColor(g.activityType);
        ctx.method_25294(x, y + CARD_H - 2, x + w, y + CARD_H, stripe);

        // Type badge
        String typeStr = getTypeLabel(g.activityType);
        ctx.method_25303(this.field_22793, typeStr, x + 5, y + 5, stripe);

        // Tier + participants
        String tierPrefix = (g.tier != null && !g.tier.isBlank()) ? g.tier + " - " : "";
        // Tier "T3" with 2 of 4 members gives "T3 - 2/4"; a null or blank tier drops the prefix to
        // "2/4". Its x is the card's right edge minus the measured text width minus 5, which
        // right-aligns it, and its color changes once isFull reports true.
        String cntStr = tierPrefix + g.getMemberCount() + "/" + g.maxMembers;
        ctx.method_25303(this.field_22793, cntStr, x + w - this.field_22793.method_1727(cntStr) - 5, y + 5,
                g.isFull() ? -10260878 : -13707917);

        // Title (wrapped)
        List<String> titleLines = wrapText(g.title, w - 10);
        int ty = y + 16;
        // Lines past the second are dropped so the title stays above the leader row at y + CARD_H
        // - 15.
        for (int i = 0; i < Math.min(2, titleLines.size()); i++) {
            ctx.method_25303(this.field_22793, titleLines.get(i), x + 5, ty, COLOR_TEXT);
            ty += 10;
        }

        // Leader
        ctx.method_25303(this.field_22793, "§7" + g.leaderName, x + 5, y + CARD_H - 15, COLOR_SUB);

        // Entry mode
        String modeStr = getModeLabel(g.entryMode);
        int modeCol = getModeColor(g.entryMode);
        ctx.method_25303(this.field_22793, modeStr,
                x + w - this.field_22793.method_1727(modeStr) - 5, y + CARD_H - 15, modeCol);
    }

    /**
     * Text comes from PortalTeamsI18n.entryMode.
     */
    private String getModeLabel(GroupListing.EntryMode m) {
        return PortalTeamsI18n.entryMode(m);
    }

    /**
     * A null mode gets the farm color. The switch expression has no default, so it must name every
     * EntryMode constant, and a new constant will not compile until it is added here.
     */
    private int getModeColor(GroupListing.EntryMode m) {
        if (m == null) {
            return COLOR_FARM;
        }
        return switch (m) {
            case FREE ->
                COLOR_FREE;
            case BYOK ->
                -16724279;
            case PAID ->
                COLOR_PAID;
            case SELL ->
                -23296;
            case FARM_TEAM ->
                -5745161;
        };
    }

    /**
     * Draws the selected listing below the filter block. Everything from the title to the member
     * list scrolls by detailScrollOffset inside the clip region, while the action button is drawn
     * after the clip closes and stays pinned to the pane's bottom. The button shows dissolve for
     * the leader, leave for any other member, a disabled full state, or join with a hover
     * highlight.
     */
    private void renderDetailPanel(class_332 ctx, int x, int y, int menuW, int menuH, int mx, int my) {
        int filterH = getFilterPanelHeight();
        int dx = x + 8;
        int dy = y + HEADER_H + filterH;
        int dw = 204;
        // The pane takes what remains of the menu under the header and filter block, minus an 8
        // pixel margin: for menuH 300 with the block collapsed it is 300 - 94 - 8 = 198.
        int dh = menuH - (HEADER_H + filterH) - 8;

        if (selected == null) {
            ctx.method_25300(this.field_22793,
                    LanguageUtil.isEnglish() ? "Group Details..." : "Détails Groupe...", dx + dw / 2, dy + 20, COLOR_SUB);
            return;
        }

        GroupListing g = selected;
        boolean isEn = LanguageUtil.isEnglish();

        // Background for detail area
        ctx.method_25294(dx, dy, dx + dw, dy + dh, COLOR_PANEL);

        // Clip the scrollable detail content
        ctx.method_44379(dx, dy, dx + dw, dy + dh);

        int currentY = dy + 8 - detailScrollOffset;

        // Title area
        ctx.method_25294(dx, currentY, dx + dw, currentY + 28, COLOR_PANEL2);
        ctx.method_25303(this.field_22793, g.title, dx + 10, currentY + 5, COLOR_TEXT);
        // The tier is appended whenever it is non-null, and a previous leader uuid adds the
        // temporary-owner note.
        String sub = (isEn ? "by " : "par ") + g.leaderName + (g.tier != null ? " • Tier " + g.tier : "");
        if (g.previousLeaderUuid != null) sub += (isEn ? " • Temporary owner" : " • Propriétaire temporaire");
        ctx.method_25303(this.field_22793, sub, dx + 10, currentY + 17, COLOR_SUB);

        currentY += 36;

        // Type & Mode badges
        String typeLabel = getTypeLabel(g.activityType);
        ctx.method_25294(dx + 10, currentY, dx + 10 + this.field_22793.method_1727(typeLabel) + 8, currentY + 14,
                getTypeColor(g.activityType));
        ctx.method_25303(this.field_22793, typeLabel, dx + 10 + 4, currentY + 3, COLOR_BG);

        String modeLabel = getModeLabel(g.entryMode);
        // modeX right-aligns the label: its text ends 18 pixels before the pane's right edge, and
        // the badge behind it runs from 4 pixels before the text to 10 pixels before that edge.
        int modeX = dx + dw - this.field_22793.method_1727(modeLabel) - 14 - 4;
        ctx.method_25294(modeX - 4, currentY, dx + dw - 10, currentY + 14, COLOR_CARD);
        ctx.method_25303(this.field_22793, modeLabel, modeX, currentY + 3, getModeColor(g.entryMode));

        currentY += 20;

        ctx.method_25303(this.field_22793,
                PortalTeamsI18n.tr("Places : ", "Slots: ") + g.getMemberCount() + "/" + g.maxMembers,
                dx + 10, currentY, COLOR_SUB);
        // The price and server lines are optional; each one present moves currentY down 11, so the
        // separator and everything after it shift with them.
        if (g.price > 0) {
            String price = g.price + " " + (g.currency != null ? g.currency : "")
                    + PortalTeamsI18n.tr(" (paiement manuel)", " (manual payment)");
            ctx.method_25303(this.field_22793, price, dx + 10, currentY + 11, -23296);
            currentY += 11;
        }
        if (g.serverAddress != null && !g.serverAddress.isBlank()) {
            ctx.method_25303(this.field_22793, PortalTeamsI18n.tr("Serveur : ", "Server: ") + g.serverAddress,
                    dx + 10, currentY + 11, COLOR_SUB);
            currentY += 11;
        }

        currentY += 12;
        ctx.method_25294(dx + 10, currentY, dx + dw - 10, currentY + 1, COLOR_SEPARATOR);
        currentY += 8;

        // Description Section
        if (g.description != null && !g.description.isBlank()) {
            ctx.method_25303(this.field_22793, isEn ? "Description" : "Description", dx + 10, currentY, COLOR_SUB);
            currentY += 12;
            List<String> wrapped = wrapText(g.description, dw - 20);
            for (String line : wrapped) {
                ctx.method_25303(this.field_22793, line, dx + 10, currentY, COLOR_TEXT);
                currentY += 11;
            }
            currentY += 8;
        }

        // Members list
        ctx.method_25303(this.field_22793,
                (isEn ? "Members (" : "Membres (") + g.getMemberCount() + "/" + g.maxMembers + ")",
                dx + 10, currentY, COLOR_SUB);
        currentY += 14;
        if (g.members != null) {
            for (GroupListing.MemberInfo m : g.members) {
                boolean isLeader =
                        "leader".equals(m.role);
                String roleBadge =
                        isLeader ? (isEn ? " [Leader]" : " [Chef]") : "";
                String presence = m.connected ? "§a● " : "§8● ";
                // The party sync state is shown only when it is not "active" in any letter case,
                // so a null state also shows, with its text from PortalTeamsI18n.partyState.
                String sync = "active".equalsIgnoreCase(m.partySyncState)
                        ? "" : " §7• §e" + PortalTeamsI18n.partyState(m.partySyncState);
                ctx.method_25303(this.field_22793, presence + "§f" + m.name + "§e" + roleBadge + sync,
                        dx + 14, currentY, COLOR_TEXT);
                currentY += 12;
            }
        }

        // Closing the clip here keeps the button below out of the scrolled region.
        ctx.method_44380();

        // Join/Leave Button at Bottom
        int btnY = dy + dh - 28;
        int btnW = dw - 20;
        int btnX = dx + 10;
        class_310 client = class_310.method_1551();
        String myPlayerUuid = PortalTeamsIdentity.currentUuid();
        // With no current uuid the player is never treated as a member and sees the join or full
        // state.
        boolean isMember = myPlayerUuid != null && g.hasPlayer(myPlayerUuid);
        if (isMember) {
            boolean leader = g.isLeader(myPlayerUuid);
            ctx.method_25294(btnX, btnY, btnX + btnW, btnY + 22, leader ? -7659987 : -9753299);
            ctx.method_25300(this.field_22793,
                    leader ? (isEn ? "DISSOLVE GROUP" : "DISSOUDRE LE GROUPE") : (isEn ? "LEAVE GROUP" : "QUITTER LE GROUPE"),
                    btnX + btnW / 2, btnY + 7, 0xFFFFFFFF);
        } else if (g.isFull()) {
            ctx.method_25294(btnX, btnY, btnX + btnW, btnY + 22, COLOR_CARD);
            ctx.method_25300(this.field_22793,
                    isEn ? "Full Group" : "Groupe Complet", btnX + btnW / 2, btnY + 7, COLOR_SUB);
        } else {
            // Button hover check
            boolean hovBtn = mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + 22;
            ctx.method_25294(btnX, btnY, btnX + btnW, btnY + 22, hovBtn ? COLOR_ACCENT : -14449098);
            ctx.method_25300(this.field_22793,
                    isEn ? "JOIN GROUP" : "REJOINDRE LE GROUPE", btnX + btnW / 2, btnY + 7, 0xFFFFFFFF);
        }
    }

    /**
     * Handles clicks in a fixed order: filter controls first, then card selection in the grid,
     * then the detail action button, and finally the inherited handler so text fields and buttons
     * still receive the click. Only the first two stop the chain by returning true.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        int menuW = (int) (this.field_22789 * 0.8);
        int menuH = (int) (this.field_22790 * 0.8);
        int x = (this.field_22789 - menuW) / 2;
        int y = (this.field_22790 - menuH) / 2;

        // Filter panel clicks
        if (handleFilterClicks(x, y, (int) mx, (int) my)) {
            return true;
        }

        // Board card selection
        if (mx > x + SIDE_W && mx < x + menuW && my > y + HEADER_H
                && hoveredCard >= 0 && hoveredCard < listings.size()) {
            selected = listings.get(hoveredCard);
            GroupApiService.get().fetchListing(selected.id, full -> selected = full, err -> {
            });
            return true;
        }

        // Detail action button
        if (selected != null && mx >= x && mx <= x + SIDE_W) {
            handleDetailClick(x, y, menuW, menuH, (int) mx, (int) my);
        }

        return super.method_25402(mx, my, button);
    }

    /**
     * Returns true when a filter control consumed the click. The title row toggles expansion in
     * either state; the other controls respond only when expanded. Each type, mode or open-only
     * change refetches from page zero at once, while price and slots wait for the apply button.
     */
    private boolean handleFilterClicks(int x, int y, int mx, int my) {
        // Toggle expanded
        if (mx >= x + 8 && mx <= x + SIDE_W - 8 && my >= y + HEADER_H + 6 && my <= y + HEADER_H + 18) {
            filtersExpanded = !filtersExpanded;
            updateWidgetPositions();
            return true;
        }
        if (!filtersExpanded) {
            return false;
        }

        int px = x + 8;
        // HEADER_H + 29 is 6 for the title row, 12 to the "Activity Type" label and 11 to the
        // buttons, matching renderFiltersPanel; adding 44 (33 + 11) reaches the mode row at +73,
        // and 33 more reaches the checkbox at +106.
        int py = y + HEADER_H + 24 + 5;
        GroupListing.ActivityType[] types = {null, GroupListing.ActivityType.DUNGEON, GroupListing.ActivityType.RAID,
                GroupListing.ActivityType.HIDEOUT, GroupListing.ActivityType.PORTAL_FARM};
        for (int i = 0; i < 5; i++) {
            int bx = px + (i % 3) * 50;
            int by = py + (i / 3) * 16;
            if (mx >= bx && mx <= bx + 47 && my >= by && my <= by + 13) {
                filterType = types[i];
                refreshListings();
                return true;
            }
        }
        py += 44;
        GroupListing.EntryMode[] modes = {null, GroupListing.EntryMode.FREE, GroupListing.EntryMode.BYOK,
                GroupListing.EntryMode.PAID, GroupListing.EntryMode.SELL, GroupListing.EntryMode.FARM_TEAM};
        int mw = 66;
        for (int i = 0; i < modes.length; i++) {
            int bx = px + (i % 3) * (mw + 2);
            int by = py + (i / 3) * 16;
            if (mx >= bx && mx <= bx + mw && my >= by && my <= by + 13) {
                filterMode = modes[i];
                refreshListings();
                return true;
            }
        }
        py += 33;
        // The hit area spans the whole row width, so clicking the label also toggles.
        if (mx >= px && mx <= px + SIDE_W - 16 && my >= py && my <= py + 13) {
            filterOpen = !filterOpen;
            refreshListings();
            return true;
        }
        return false;
    }

    /**
     * Acts only when the click lands on the bottom button, whose top edge y + menuH - 36 equals
     * the one drawn in renderDetailPanel. The choice follows the same order as the drawn label:
     * leader, then member, then join when not full; a full group does nothing.
     */
    private void handleDetailClick(int x, int y, int menuW, int menuH, int mx, int my) {
        int btnY = y + menuH - 36;
        int dx = x + 8;
        int dw = SIDE_W - 16;
        if (mx >= dx + 10 && mx <= dx + dw - 10 && my >= btnY && my <= btnY + 20) {
            GroupListing g = selected;
            String playerUuid = PortalTeamsIdentity.currentUuid();
            if (g.isLeader(playerUuid)) {
                // Both confirmation screens reopen this same screen instance before acting, so
                // filters, list and scroll position are kept; declining only returns.
                class_310.method_1551().method_1507(new class_410(
                        confirmed -> {
                            class_310.method_1551().method_1507(this);
                            if (confirmed) closeSelectedGroup(g, playerUuid);
                        },
                        class_2561.method_43470(PortalTeamsI18n.tr("Dissoudre ce groupe ?", "Close this group?")),
                        class_2561.method_43470(PortalTeamsI18n.tr(
                                "Tous les membres quitteront aussi leur /party.",
                                "All members will also leave their /party."))));
            } else if (g.hasPlayer(playerUuid)) {
                class_310.method_1551().method_1507(new class_410(
                        confirmed -> {
                            class_310.method_1551().method_1507(this);
                            if (confirmed) leaveSelectedGroup(g, playerUuid);
                        },
                        class_2561.method_43470(PortalTeamsI18n.tr("Quitter ce groupe ?", "Leave this group?")),
                        class_2561.method_43470(PortalTeamsI18n.tr(
                                "Vous quitterez également la /party du serveur.",
                                "You will also leave the server /party."))));
            } else if (!g.isFull()) {
                // The join request carries the current uuid and the client's player name.
                GroupListing.JoinRequest req = new GroupListing.JoinRequest();
                req.playerUuid = playerUuid;
                req.playerName = class_310.method_1551().method_1548().method_1676();
                GroupApiService.get().requestToJoin(g.id, req,
                        ok -> class_310.method_1551().execute(() -> {
                            if (ok) {
                                GroupApiService.get().fetchListing(g.id, full -> {
                                    selected = full;
                                    GroupSessionManager.get().handleJoinAccepted(full);
                                }, err -> errorMsg = err);
                                class_310.method_1551()
                                        .field_1705
                                        .method_1743()
                                        .method_1812(class_2561.method_43470(LanguageUtil.isEnglish()
                                                ? "§a[PortalTeams] §fYou joined the group!"
                                                : "§a[PortalTeams] §fVous avez rejoint le groupe !"));
                            } else {
                                class_310.method_1551()
                                        .field_1705
                                        .method_1743()
                                        .method_1812(class_2561.method_43470(LanguageUtil.isEnglish()
                                                ? "§b[PortalTeams] §fRequest sent!"
                                                : "§b[PortalTeams] §fDemande envoyée !"));
                                method_25419();
                            }
                        }),
                        err -> class_310.method_1551().execute(() -> class_310.method_1551()
                                .field_1705
                                .method_1743()
                                .method_1812(class_2561.method_43470(
                                        (LanguageUtil.isEnglish() ? "§c[PortalTeams] §fError: " : "§c[PortalTeams] §fErreur: ")
                                        + err))));
            }
        }
    }

    /**
     * Only after the server confirms does it leave the local party, clear the selection, tell
     * GroupSessionManager the group was closed and refetch the board; on error only errorMsg is
     * set.
     */
    private void closeSelectedGroup(GroupListing group, String playerUuid) {
        GroupApiService.get().closeListing(group.id, playerUuid, ok -> {
            PortalTeamPartyBridge.leaveLocalParty(group.id);
            selected = null;
            GroupSessionManager.get().handleGroupClosed(group.title, true);
            refreshListings();
        }, err -> errorMsg = err);
    }

    /**
     * Same sequence as closeSelectedGroup, except the session's current group is set to null
     * instead of reporting a closed group.
     */
    private void leaveSelectedGroup(GroupListing group, String playerUuid) {
        GroupApiService.get().leaveListing(group.id, playerUuid, ok -> {
            PortalTeamPartyBridge.leaveLocalParty(group.id);
            selected = null;
            GroupSessionManager.get().setCurrentGroup(null);
            refreshListings();
        }, err -> errorMsg = err);
    }

    /**
     * Scrolls whichever column is under the mouse and always reports the event handled. The left
     * scroll limit comes from an estimate of the detail content height, the right one from the
     * card row count.
     */
    @Override
    public boolean method_25401(double mx, double my, double hd, double vd) {
        int menuW = (int) (this.field_22789 * 0.8);
        int menuH = (int) (this.field_22790 * 0.8);
        int x = (this.field_22789 - menuW) / 2;
        if (mx < x + SIDE_W) {
            int filterH = getFilterPanelHeight();
            int dh = menuH - (HEADER_H + filterH) - 8;
            // The wrap width SIDE_W - 36 = 184 equals the dw - 20 used when drawing the
            // description, so the line count matches what is drawn.
            int descriptionLines = selected != null && selected.description != null
                    ? wrapText(selected.description, SIDE_W - 36).size()
                    : 0;
            int members = selected != null ? selected.getMemberCount() : 0;
            // Estimated as a fixed 100 pixels for the title, badges and fixed lines, plus 11 per
            // description line and 12 per member. Three description lines and 4 members give 181;
            // with dh 150 the viewport is 114, so the offset stays within 0..67, moving 14 pixels
            // per notch.
            int detailContent = 100 + (descriptionLines * 11) + (members * 12);
            int detailViewport = Math.max(20, dh - 36);
            int maxDetail = Math.max(0, detailContent - detailViewport);
            detailScrollOffset = Math.max(0, Math.min(maxDetail, detailScrollOffset - (int) (vd * 14)));
        } else {
            // Rows round up: 7 listings give 4 rows, 316 pixels; with menuH 300 the viewport is
            // 254, so scrollOffset stays within 0..62 and moves 16 pixels per notch, with positive
            // vd lowering it.
            int rows = (listings.size() + COLS - 1) / COLS;
            int listViewport = Math.max(20, menuH - HEADER_H - 16);
            int maxList = Math.max(0, rows * (CARD_H + CARD_M) - listViewport);
            scrollOffset = Math.max(0, Math.min(maxList, scrollOffset - (int) (vd * 16)));
            // Near the bottom: fetch the next page
            if (scrollOffset >= maxList - 24) {
                // When everything fits, maxList is 0 and any scroll reaches the threshold; the
                // guards inside loadNextPage decide whether a fetch starts.
                loadNextPage();
            }
        }
        return true;
    }

    /**
     * Opens the creation screen with this screen passed first; its callback makes the created
     * listing the session's current group and refetches the board.
     */
    private void openCreate() {
        class_310.method_1551().method_1507(new CreateListingScreen(this, listing -> {
            GroupSessionManager.get().setCurrentGroup(listing);
            refreshListings();
        }));
    }

    /**
     * A null type maps to the accent color, as for the "All" entry.
     */
    private int getTypeColor(GroupListing.ActivityType t) {
        if (t == null) {
            return COLOR_ACCENT;
        }
        return switch (t) {
            case DUNGEON ->
                COLOR_DUNGEON;
            case RAID ->
                COLOR_RAID;
            case HIDEOUT ->
                COLOR_HIDEOUT;
            case PORTAL_FARM ->
                COLOR_FARM;
        };
    }

    /**
     * Labels used on cards and detail badges; "RAID" is the same in both languages.
     */
    private String getTypeLabel(GroupListing.ActivityType t) {
        boolean isEn = LanguageUtil.isEnglish();
        if (t == null) {
            return isEn ? "ALL" : "TOUT";
        }
        return switch (t) {
            case DUNGEON ->
                isEn ? "DUNGEON" : "DONJON";
            case RAID ->
                "RAID";
            case HIDEOUT ->
                isEn ? "HIDEOUT" : "REPAIRE";
            case PORTAL_FARM ->
                isEn ? "PORTAL" : "PORTAIL";
        };
    }

    /**
     * Short type codes, with "?" for a null type.
     */
    private String getTypeShort(GroupListing.ActivityType t) {
        if (t == null) {
            return "?";
        }
        boolean isEn = LanguageUtil.isEnglish();
        return switch (t) {
            case DUNGEON ->
                "DGN";
            case RAID ->
                "RAID";
            case HIDEOUT ->
                isEn ? "HID" : "REP";
            case PORTAL_FARM ->
                isEn ? "PRT" : "POR";
        };
    }

    /**
     * Greedy wrap by measured pixel width: words split on single spaces are added to the current
     * line while it fits, otherwise the line is emitted and the word starts the next. A word wider
     * than maxW still gets a line of its own, unbroken. Null and empty text give an empty list.
     */
    private List<String> wrapText(String text, int maxW) {
        List<String> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            String test = line.isEmpty() ? w : line + " " + w;
            if (this.field_22793.method_1727(test) <= maxW) {
                line = new StringBuilder(test);
            } else {
                if (!line.isEmpty()) {
                    lines.add(line.toString());
                }
                line = new StringBuilder(w);
            }
        }
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
