/*
 * Draws a badge-case panel with three views (eight fixed official badge slots, a grid of community
 * badges, and a searchable list of arenas) plus a details view for one selected arena, all read
 * from the PhoneState held in state. method_25426 computes the panel and content rectangles, loads
 * state, may start a sync and rebuilds the search field. The render path then reads those
 * rectangles together with currentTab and selectedArenaDetails every frame. Click handling
 * recomputes the same geometry as the render methods to hit-test, so layout numbers have to change
 * in both places together. Selecting a card or row sets selectedArenaDetails, which switches
 * rendering, clicks and scrolling into details mode until the back button clears it.
 */
package net.velneza.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.apps.OnyxApp;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.data.LeagueData;
import net.velneza.network.BackendSync;
import net.velneza.network.DiscordWebhook;
import net.velneza.network.GoogleSheetsSync;
import net.velneza.sound.ModSounds;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Holds view state that lasts across frames: the tab, the selection, and two scroll offsets.
 * Mutable buffers are reused on each frame, so the render path rebuilds its lists without
 * allocating new ones.
 */
@Environment(EnvType.CLIENT)
public class LeagueMenuScreen extends class_437 {
    /**
     * Tab indices also index the label array in renderHeader and the three header tab positions
     * tested in method_25402, so 0, 1 and 2 run left to right.
     */
    public static final int TAB_OFFICIAL = 0;
    public static final int TAB_COMMUNITY = 1;
    public static final int TAB_ARENAS = 2;

    public static final int TAB_BADGES = 0;

    /**
     * Only read while selectedArenaDetails is null; details mode leaves it unchanged, so the back
     * button returns to the same tab.
     */
    private int currentTab = TAB_OFFICIAL;
    /**
     * Set from a grid card, a list row, or a placeholder that method_25402 builds for a slot with
     * no arena record.
     */
    private Object selectedArenaDetails = null; // OfficialArenaInfo or WonArenaInfo
    /**
     * Null until PhoneDataManager has data; while it is null and loading is true, only the
     * synchronising text renders.
     */
    private PhoneState state = null;
    /**
     * Reset in method_25426 to whether state is null, so a cached state shows at once even while a
     * refresh runs; the async callbacks set it back to false.
     */
    private boolean loading = true;
    /**
     * Per-instance throttle: method_25426 asks for a sync at most once per 2000 ms for this screen
     * object.
     */
    private long lastSyncRequestTime = 0;
    /**
     * Zero or negative offset added to the top of the community grid and the arena list;
     * method_25401 keeps it between a negative limit and 0, and tab changes and search edits reset
     * it to 0.
     */
    private int scrollY = 0;
    /**
     * Same role as scrollY for the details stack; reset to 0 whenever a selection is made or
     * cleared.
     */
    private int detailScrollY = 0;
    // Height of the details content as measured by the last details render
    private int detailContentH = 0;

    // Layout dimensions
    private int panelX, panelY;
    /**
     * Panel size, clamped so that at least 10 units remain on each side within field_22789 and
     * field_22790.
     */
    private int actualW, actualH;
    /**
     * Inner area below the header with 8-unit side insets; every view draws and hit-tests relative
     * to it.
     */
    private int contentX, contentY, contentW, contentH;

    // Default type names per official badge slot
    private static final String[] ARENA_TYPES_EN = {"Rock", "Ground", "Grass", "Flying", "Normal", "Bug", "Poison", "Dragon"};
    /**
     * Indexed by slot number minus one, parallel to ARENA_TYPES_EN and DEFAULT_TYPES; all three
     * need eight entries because the grid and click loops run i from 0 to 7.
     */
    private static final String[] ARENA_TYPES_FR = {"Pierre", "Sol", "Plante", "Vol", "Normal", "Insecte", "Poison", "Dragon"};
    /**
     * Lower-case type keys used when a slot has no arena or no pokemon_type; they go to
     * OnyxApp.getBadgeIcon and into placeholder arenas built on click.
     */
    private static final String[] DEFAULT_TYPES = {"rock", "ground", "grass", "flying", "normal", "bug", "poison", "dragon"};

    // Slot hovered data
    private HoveredBadgeInfo hoveredBadge = null;

    /**
     * Recreated on each method_25426 call and registered via method_25429; made visible only on
     * the all-arenas tab outside details mode.
     */
    private class_342 searchField = null;

    /**
     * Cleared and refilled by renderCommunityBadgesGrid on every frame, so its contents only hold
     * until the next render.
     */
    private final List<BackendSync.WonArenaInfo> communityBadgesBuffer = new ArrayList<>();
    /**
     * Backing list returned by getAllArenasList; every call returns this same instance, so a list
     * kept from an earlier call is cleared and rebuilt by the next one.
     */
    private final List<Object> allArenasBuffer = new ArrayList<>();
    /**
     * Backing list returned by getFilteredArenasList when a query is present; it has the same
     * reuse rule as allArenasBuffer.
     */
    private final List<Object> filteredArenasBuffer = new ArrayList<>();
    /**
     * Ids of official arenas, used to drop won arenas that repeat one of them.
     */
    private final Set<String> arenaIdsBuffer = new HashSet<>();

    /**
     * Upper bounds for the panel; on smaller windows the panel shrinks, but the grids keep fixed
     * 96 by 88 cards.
     */
    private static final int PANEL_W = 440;
    private static final int PANEL_H = 265;
    /**
     * Header height; content begins 4 units below it.
     */
    private static final int HEADER_H = 32;

    public LeagueMenuScreen() {
        this(TAB_OFFICIAL);
    }

    /**
     * Maps 2 to the arenas tab and 1 to community; any other value, negative or too large, maps to
     * the official tab, so currentTab only ever holds 0, 1 or 2.
     */
    public LeagueMenuScreen(int initialTab) {
        super(class_2561.method_43470("VelneZa - Badge Case"));
        if (initialTab == 2) {
            this.currentTab = TAB_ARENAS;
        } else if (initialTab == 1) {
            this.currentTab = TAB_COMMUNITY;
        } else {
            this.currentTab = TAB_OFFICIAL;
        }
    }

    /**
     * Computes the layout, then loads state and builds the search field. Example: field_22789 =
     * 854 and field_22790 = 480 give actualW 440, actualH 265, panelX 207, panelY 107 (107.5
     * truncated), contentX 215, contentY 143, contentW 424 and contentH 221.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        this.actualW = Math.min(field_22789 - 20, PANEL_W);
        this.actualH = Math.min(field_22790 - 20, PANEL_H);
        this.panelX = (field_22789 - actualW) / 2;
        this.panelY = (field_22790 - actualH) / 2;
        this.contentX = panelX + 8;
        this.contentY = panelY + HEADER_H + 4;
        this.contentW = actualW - 16;
        this.contentH = actualH - HEADER_H - 12;

        // Load player profile from PhoneDataManager if active, else trigger backend sync
        this.state = PhoneDataManager.getState();
        long now = System.currentTimeMillis();
        // A sync starts when there is no state or its lastBackendSync is over 3000 ms old, and
        // this screen has not asked within 2000 ms. Example: data synced 5000 ms ago on a first
        // call with lastSyncRequestTime 0 meets both tests, so forceSync and fetchAsync run.
        if ((state == null || (now - state.lastBackendSync > 3000))
                && (now - lastSyncRequestTime > 2000)) {
            lastSyncRequestTime = now;
            PhoneDataManager.forceSync();
            // The callback assigns state from PhoneDataManager again and clears loading, so
            // renders after it use the refreshed profile.
            GoogleSheetsSync.fetchAsync(this.field_22787, () -> {
                this.state = PhoneDataManager.getState();
                this.loading = false;
            });
        }
        // Set after the request, so a state that is already cached is drawn at once instead of the
        // loading text.
        this.loading = (state == null);

        boolean isEn = isEnglish();
        // Keeps the typed query when the field is rebuilt, so a repeated method_25426 call does
        // not lose the filter.
        String prevQuery = searchField != null ? searchField.method_1882() : "";
        int barX = contentX;
        int barY = contentY + 2;
        int barW = contentW;
        // The input sits 24 units in from the bar's left edge, leaving room for the search glyph,
        // and is 44 units narrower, leaving room for the clear glyph on the right;
        // renderAllArenasList re-applies the same offsets on every frame.
        int inputX = barX + 24;
        int inputW = barW - 44;
        this.searchField = new class_342(this.field_22793, inputX, barY + 5, inputW, 12, class_2561.method_43470(""));
        this.searchField.method_1858(false);
        this.searchField.method_1880(64);
        this.searchField.method_47404(class_2561.method_43470(isEn ? "Search by name or master..." : "Rechercher par nom ou maître..."));
        this.searchField.method_1852(prevQuery);
        // Every text change resets scrollY, so a new filter result is shown from its first row.
        this.searchField.method_1863((text) -> this.scrollY = 0);
        // Starting visibility follows the same rule as updateSearchFieldVisibility.
        this.searchField.method_1862(this.currentTab == TAB_ARENAS && this.selectedArenaDetails == null);
        method_25429(this.searchField);
    }

    /**
     * Draws the scrim, panel and header, then exactly one body view chosen in priority order:
     * loading (only while state is null), details, official grid, community grid, and otherwise
     * the arena list.
     */
    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        LeagueUI.scrim(ctx, field_22789, field_22790);
        LeagueUI.panel(ctx, panelX, panelY, actualW, actualH, HEADER_H, 1.0f);

        // 1. Render Header
        renderHeader(ctx, mx, my);

        // 2. Render Body Grid/Content
        hoveredBadge = null;
        // hoveredBadge was cleared just before, so only a card hovered during this frame feeds the
        // tooltip; field visibility is refreshed before the views draw.
        updateSearchFieldVisibility();
        // The loading view needs both flags, so a manual refresh with an existing state keeps
        // showing the old data.
        if (loading && state == null) {
            ctx.method_44379(contentX, contentY, contentX + contentW, contentY + contentH);
            renderLoading(ctx);
            ctx.method_44380();
        } else if (selectedArenaDetails != null) {
            ctx.method_44379(contentX, contentY, contentX + contentW, contentY + contentH);
            renderArenaDetails(ctx, mx, my);
            ctx.method_44380();
        } else if (currentTab == TAB_OFFICIAL) {
            ctx.method_44379(contentX, contentY, contentX + contentW, contentY + contentH);
            renderOfficialBadgesGrid(ctx, mx, my);
            ctx.method_44380();
        } else if (currentTab == TAB_COMMUNITY) {
            ctx.method_44379(contentX, contentY, contentX + contentW, contentY + contentH);
            renderCommunityBadgesGrid(ctx, mx, my);
            ctx.method_44380();
        } else {
            // The arena list sets its own clip region because its search bar sits above the
            // scrolled rows and stays unclipped.
            renderAllArenasList(ctx, mx, my);
        }
    }

    /**
     * The tooltip is drawn after super.method_25394, so it comes later than anything that call
     * draws; it is skipped in details mode.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        super.method_25394(ctx, mx, my, delta);

        // Fancy Tooltip Box rendered on top
        if (hoveredBadge != null && selectedArenaDetails == null) {
            renderHoveredTooltip(ctx, hoveredBadge, mx, my);
        }
    }

    /**
     * In details mode the header shows a back button and an inspection title; otherwise it shows
     * the title, the earned-count pill and the tab row. Sync and close buttons draw in both modes,
     * at the 18-square rectangles that method_25402 tests.
     */
    private void renderHeader(class_332 ctx, int mx, int my) {
        boolean isEn = isEnglish();

        if (selectedArenaDetails != null) {
            // Premium "Back" button or Title
            int backBtnX = panelX + 10;
            int backBtnY = panelY + 6;
            int backBtnW = 56;
            int backBtnH = 18;
            boolean hovBack = mx >= backBtnX && mx <= backBtnX + backBtnW && my >= backBtnY && my <= backBtnY + backBtnH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, backBtnX, backBtnY, backBtnW, backBtnH, 5,
                    hovBack ? 0xFF1E2D44 : 0xFF151D2E, hovBack ? 0xFF38BDF8 : 0xFF24344D, 1);
            ctx.method_25300(field_22793, isEn ? "← Back" : "← Retour", backBtnX + backBtnW / 2, backBtnY + 5, hovBack ? 0xFFFFFFFF : 0xFFCBD5E1);

            // Title
            String detailTitle = isEn ? "✦ ARENA INSPECTION" : "✦ DÉTAILS DE L'ARÈNE";
            ctx.method_25303(field_22793, detailTitle, backBtnX + backBtnW + 12, panelY + 11, 0xFFFFB830);
        } else {
            // Left side: Title and Stat Badge
            String title = isEn ? "✦ BADGE CASE" : "✦ BOÎTE À BADGES";
            ctx.method_25303(field_22793, title, panelX + 12, panelY + 11, 0xFFFFFFFF);

            // Count earned official badges
            int earnedCount = countEarnedOfficialBadges();
            // The pill starts 18 units past the measured title width; method_25402 recomputes this
            // from the same title strings, so both places need the same text.
            int badgePillX = panelX + field_22793.method_1727(title) + 18;
            LeagueUI.badge(ctx, field_22793, badgePillX, panelY + 9, earnedCount + " / 8", earnedCount > 0 ? 0xFFFFB830 : 0xFF64748B, 1.0f);

            // Center: tab switcher
            String[] tabLabels = isEn
                    ? new String[]{"🏆 ONYX LEAGUE", "👥 COMMUNITY", "⚔ ALL ARENAS"}
                    : new String[]{"🏆 LIGUE ONYX", "👥 COMMUNAUTÉ", "⚔ TOUTES LES ARÈNES"};

            // Tabs span from 54 units past the pill to 54 units before the panel's right edge and
            // are hidden at 180 or less. Example: panelX 207, actualW 440 and a title 70 wide put
            // the pill at 295, tabsStartX at 349 and tabsW at 593 - 349 = 244, so the tabs show.
            int tabsStartX = badgePillX + 54;
            int tabsW = (panelX + actualW - 54) - tabsStartX;
            if (tabsW > 180) {
                LeagueUI.tabRow(ctx, field_22793, tabsStartX, panelY + 6, tabsW, tabLabels, currentTab, mx, my, 1.0f);
            }
        }

        // Far Right: Sync button
        int syncX = panelX + actualW - 48;
        int syncY = panelY + 7;
        // Hover bounds include both edges, matching the inclusive click test in method_25402.
        boolean hovSync = mx >= syncX && mx <= syncX + 18 && my >= syncY && my <= syncY + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, syncX, syncY, 18, 18, 5,
                hovSync ? 0xFF1E2D44 : 0xFF151D2E, hovSync ? 0xFF38BDF8 : 0xFF24344D, 1);
        ctx.method_25300(field_22793, "⟳", syncX + 9, syncY + 5, hovSync ? 0xFF38BDF8 : 0xFFCBD5E1);

        // Far Right: Close button
        int closeX = panelX + actualW - 22 - 4;
        int closeY = panelY + 7;
        boolean hovClose = mx >= closeX && mx <= closeX + 18 && my >= closeY && my <= closeY + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, closeX, closeY, 18, 18, 5,
                hovClose ? 0x60EF4444 : 0xFF151D2E, hovClose ? 0xFFEF4444 : 0xFF24344D, 1);
        ctx.method_25300(field_22793, "✕", closeX + 9, closeY + 5, hovClose ? 0xFFEF4444 : 0xFFCBD5E1);
    }

    // =====================================================================
    // GRID 1: PREMIUM 8 OFFICIAL BADGE SLOTS
    // =====================================================================
    private void renderOfficialBadgesGrid(class_332 ctx, int mx, int my) {
        // Lays out eight fixed slots in four columns centred in the content area: totalGridW = 4 *
        // 96 + 3 * 10 = 414, so with contentW 424 the grid starts at contentX + 5. Rows start 14
        // below contentY and do not use scrollY, so this grid does not scroll.
        boolean isEn = isEnglish();
        int cols = 4;
        int cardW = 96;
        int cardH = 88;
        int gapX = 10;
        int gapY = 12;

        int totalGridW = (cols * cardW) + ((cols - 1) * gapX);
        int startX = contentX + (contentW - totalGridW) / 2;
        int startY = contentY + 14;

        // Slot i stands for badge value i + 1 and state.badges[i], placed at column i % 4 and row
        // i / 4; for example i = 4 is column 0, row 1, at startY + 100.
        for (int i = 0; i < 8; i++) {
            int c = i % cols;
            int r = i / cols;
            int bx = startX + c * (cardW + gapX);
            int by = startY + r * (cardH + gapY);

            // Gather data
            BackendSync.OfficialArenaInfo arena = findOfficialArena(i + 1);
            // Earned only when the badges array is long enough and the entry is exactly 1; a null
            // or short array reads as not earned.
            boolean isEarned = (state != null && state.badges != null && i < state.badges.length && state.badges[i] == 1);
            // A blank or whitespace-only master_name counts as no champion, which hides the status
            // dot and replaces the type label with question marks when unearned.
            boolean hasChampion = (arena != null && arena.master_name != null && !arena.master_name.trim().isEmpty());
            String pokeType = arena != null && arena.pokemon_type != null ? arena.pokemon_type : DEFAULT_TYPES[i];
            // The backend type replaces the slot default only when pokemon_type is non-null;
            // typeName then comes from OnyxApp.getTypeName, otherwise from the slot's English or
            // French table.
            String typeName = arena != null && arena.pokemon_type != null ? OnyxApp.getTypeName(arena.pokemon_type, isEn) : (isEn ? ARENA_TYPES_EN[i] : ARENA_TYPES_FR[i]);
            // hasChampion implies arena is non-null, so arena.pokemon_type can be read here
            // without a further check.
            String badgeIcon = hasChampion ? OnyxApp.getBadgeIcon(arena.pokemon_type) : OnyxApp.getBadgeIcon(pokeType);

            // Card check
            boolean hovered = mx >= bx && mx <= bx + cardW && my >= by && my <= by + cardH;

            // Background of card
            int bgCol = isEarned ? 0x3078350F : 0xFF151D2E;
            int borderCol = isEarned ? 0xFFFFB830 : 0xFF24344D;
            // Hover replaces the border for both earned and unearned cards and switches the fill
            // to a hover shade.
            if (hovered) {
                bgCol = isEarned ? 0x4578350F : 0xFF1A263B;
                borderCol = 0xFF38BDF8;
            }
            ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, cardW, cardH, 8, bgCol, borderCol, 1);

            // Highlight top line for earned slots
            if (isEarned) {
                // A 1-unit strip inset 6 units from each side marks earned slots.
                ctx.method_25294(bx + 6, by + 1, bx + cardW - 6, by + 2, 0xFFFFAA00);
            }

            // Status Beacon Dot (if arena exists)
            if (arena != null && hasChampion) {
                // The dot colour comes from getStatusColor, so a null or unknown status takes its
                // default shade.
                int dotColor = getStatusColor(arena.status);
                ModernRenderer.drawCircle(ctx, bx + 10, by + 10, 3, dotColor);
            }

            // Slot Number (Top Right Header)
            String slotLabel = "#" + (i + 1);
            int slotW = field_22793.method_1727(slotLabel);
            // Right-aligned 8 units inside the card edge using the measured label width.
            ctx.method_51433(field_22793, slotLabel, bx + cardW - slotW - 8, by + 7, isEarned ? 0x80FFB830 : 0x5094A3B8, false);

            // Draw Custom Badge Image or Emoji Icon
            class_2960 customTex = arena != null ? LeagueData.getInstance().getBadgeTexture(arena.arena_id) : null;
            if (customTex != null) {
                int imgSz = 36;
                int ix = bx + (cardW - imgSz) / 2;
                int iy = by + 14;
                if (!isEarned) {
                    ctx.method_51422(0.25f, 0.35f, 0.45f, 0.6f);
                }
                ctx.method_25290(customTex, ix, iy, 0, 0, imgSz, imgSz, imgSz, imgSz);
                if (!isEarned) {
                    ctx.method_51422(1.0f, 1.0f, 1.0f, 1.0f);
                }
            } else {
                // The emoji is drawn 2.4 times larger, centred on the card 34 units down; the -4 y
                // offset is applied in the scaled space.
                ctx.method_51448().method_22903();
                ctx.method_51448().method_22904((double) bx + cardW / 2.0, (double) by + 34, 0);
                ctx.method_51448().method_22905(2.4f, 2.4f, 1.0f);
                int iconColor = isEarned ? 0xFFFFFFFF : 0x35FFFFFF;
                ctx.method_25300(field_22793, badgeIcon, 0, -4, iconColor);
                ctx.method_51448().method_22909();
            }

            // Bottom Label (Type name)
            String label = isEarned ? typeName.toUpperCase() : (hasChampion ? typeName.toUpperCase() : "????");
            int textCol = isEarned ? 0xFFFFB830 : (hasChampion ? 0xFFCBD5E1 : 0xFF64748B);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904((double) bx + cardW / 2.0, (double) by + cardH - 14, 0);
            // Shrinks the label to fit cardW - 8 = 88 units, capped at 0.9; Math.max(1, ...) keeps
            // an empty label from dividing by zero. Example: a 110-unit label gives 88 / 110 =
            // 0.8.
            float scale = Math.min(0.9f, (float) (cardW - 8) / Math.max(1, field_22793.method_1727(label)));
            ctx.method_51448().method_22905(scale, scale, 1.0f);
            ctx.method_25300(field_22793, label, 0, -4, textCol);
            ctx.method_51448().method_22909();

            // Hover handling for tooltips
            if (hovered) {
                // Saves the hovered slot for the tooltip; arena may be null here, which leaves
                // both record fields of HoveredBadgeInfo null.
                hoveredBadge = new HoveredBadgeInfo(arena, i + 1, typeName, pokeType, badgeIcon, isEarned);
            }
        }
    }

    // =====================================================================
    // GRID 2: COMMUNITY ARENA BADGES
    // =====================================================================
    private void renderCommunityBadgesGrid(class_332 ctx, int mx, int my) {
        // Rebuilds the community list from state.wonArenas on each frame, dropping entries whose
        // type is OFFICIAL in any case or whose badge_value is 1 to 8; method_25402 applies the
        // same filter into a fresh list for hit-testing.
        boolean isEn = isEnglish();
        List<BackendSync.WonArenaInfo> communityBadges = communityBadgesBuffer;
        communityBadges.clear();
        if (state != null && state.wonArenas != null) {
            for (BackendSync.WonArenaInfo wa : state.wonArenas) {
                // Example: type "official" is dropped; type "community" with badge_value 0 is
                // kept; badge_value 3 is dropped whatever the type.
                boolean isOfficial = "OFFICIAL".equalsIgnoreCase(wa.type) || (wa.badge_value >= 1 && wa.badge_value <= 8);
                if (!isOfficial) {
                    communityBadges.add(wa);
                }
            }
        }

        // An empty list shows a centred placeholder and returns before any grid math.
        if (communityBadges.isEmpty()) {
            int centerX = contentX + contentW / 2;
            int centerY = contentY + contentH / 2;

            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(centerX, centerY - 24, 0);
            ctx.method_51448().method_22905(2.5f, 2.5f, 1.0f);
            ctx.method_25300(field_22793, "👥", 0, -5, 0x80FFFFFF);
            ctx.method_51448().method_22909();

            String emptyTitle = isEn ? "NO COMMUNITY BADGES YET" : "AUCUN BADGE COMMUNAUTAIRE";
            // The § prefixes are formatting codes inside the string, applied on top of the given
            // colour.
            ctx.method_25300(field_22793, "§l" + emptyTitle, centerX, centerY + 8, 0xFFFFFFFF);
            String emptySub = isEn ? "Defeat community arenas created by trainers to collect custom badges!" : "Défiez des arènes créées par la communauté pour collectionner leurs badges uniques !";
            ctx.method_25300(field_22793, "§7" + emptySub, centerX, centerY + 22, 0xFF94A3B8);
            return;
        }

        int cols = 4;
        int cardW = 96;
        int cardH = 88;
        int gapX = 10;
        int gapY = 12;

        int totalGridW = (cols * cardW) + ((cols - 1) * gapX);
        int startX = contentX + (contentW - totalGridW) / 2;
        // Unlike the official grid, rows start 10 below contentY and move with scrollY, which is
        // zero or negative.
        int startY = contentY + 10 + scrollY;

        for (int i = 0; i < communityBadges.size(); i++) {
            BackendSync.WonArenaInfo wa = communityBadges.get(i);
            int c = i % cols;
            int r = i / cols;
            int bx = startX + c * (cardW + gapX);
            int by = startY + r * (cardH + gapY);

            // Cards wholly above the visible area are skipped; once a card's top passes the bottom
            // edge, every later card is lower still, so the loop stops.
            if (by + cardH < contentY) continue;
            if (by > contentY + contentH) break;

            // Hover also requires the pointer inside the content area, so the clipped-off part of
            // a card does not react.
            boolean hovered = mx >= bx && mx <= bx + cardW && my >= by && my <= by + cardH && my >= contentY && my <= contentY + contentH;
            int bgCol = hovered ? 0x350284C7 : 0x200284C7;
            int borderCol = hovered ? 0xFF7DD3FC : 0xFF38BDF8;

            ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, cardW, cardH, 8, bgCol, borderCol, 1);
            ctx.method_25294(bx + 6, by + 1, bx + cardW - 6, by + 2, 0xFF38BDF8);

            String badgeIcon = OnyxApp.getBadgeIcon(wa.pokemon_type);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904((double) bx + cardW / 2.0, (double) by + 34, 0);
            ctx.method_51448().method_22905(2.2f, 2.2f, 1.0f);
            ctx.method_25300(field_22793, badgeIcon, 0, -4, 0xFFFFFFFF);
            ctx.method_51448().method_22909();

            // Uses a fixed label when display_name is null or empty.
            String arenaName = wa.display_name != null && !wa.display_name.isEmpty() ? wa.display_name : "Communauté";
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904((double) bx + cardW / 2.0, (double) by + cardH - 18, 0);
            // Same fit-to-width scaling as the official labels, capped at 0.85.
            float scale = Math.min(0.85f, (float) (cardW - 8) / Math.max(1, field_22793.method_1727(arenaName)));
            ctx.method_51448().method_22905(scale, scale, 1.0f);
            ctx.method_25300(field_22793, arenaName, 0, -4, 0xFFFFFFFF);
            ctx.method_51448().method_22909();

            String master = wa.master_name != null && !wa.master_name.isEmpty() ? wa.master_name : "Joueur";
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904((double) bx + cardW / 2.0, (double) by + cardH - 8, 0);
            ctx.method_51448().method_22905(0.75f, 0.75f, 1.0f);
            ctx.method_25300(field_22793, "§7" + master, 0, -4, 0xFF94A3B8);
            ctx.method_51448().method_22909();

            if (hovered) {
                // Slot 0 makes the tooltip leave out a slot number; display_name is passed as the
                // type name, and cards in this grid always pass isEarned true.
                hoveredBadge = new HoveredBadgeInfo(wa, 0, wa.display_name, wa.pokemon_type, badgeIcon, true);
            }
        }
    }

    // =====================================================================
    // GRID 3: ALL ARENAS LIST
    // =====================================================================
    private void renderAllArenasList(class_332 ctx, int mx, int my) {
        // Draws the search bar, then the filtered rows clipped below it. Rows are 46 high with a 6
        // gap, so row i's top is listY + 2 + scrollY + 52 * i.
        boolean isEn = isEnglish();

        int barX = contentX;
        int barY = contentY + 2;
        int barW = contentW;
        int barH = 20;

        // The bar's border and glyph colours follow whether the field reports focus through
        // method_25370.
        boolean isSearchFocused = searchField != null && searchField.method_25370();
        ModernRenderer.drawRoundedRectWithBorder(ctx, barX, barY, barW, barH, 6,
                0xF00B1422, isSearchFocused ? 0xFF38BDF8 : 0xFF24344D, 1);
        ModernRenderer.drawGlassRect(ctx, barX + 1, barY + 1, barW - 2, barH - 2, 5, 0x12FFFFFF);
        ctx.method_25300(field_22793, "🔍", barX + 11, barY + 6, isSearchFocused ? 0xFF38BDF8 : 0xFF64748B);

        if (searchField != null) {
            // Moves and resizes the field on every frame to the same offsets used in method_25426,
            // then draws it directly.
            searchField.method_55444(barW - 44, 12, barX + 24, barY + 5);
            searchField.method_25394(ctx, mx, my, 0.0f);
            // The clear glyph is drawn only when there is text; its 16-square area matches the
            // click test in method_25402.
            if (!searchField.method_1882().isEmpty()) {
                int clearBtnX = barX + barW - 18;
                int clearBtnY = barY + 2;
                boolean hovClear = mx >= clearBtnX && mx <= clearBtnX + 16 && my >= clearBtnY && my <= clearBtnY + 16;
                ctx.method_25300(field_22793, "✕", clearBtnX + 8, clearBtnY + 4, hovClear ? 0xFFEF4444 : 0xFF64748B);
            }
        }

        // listY is contentY + 26; listH is the height left below the bar.
        int listY = barY + barH + 4;
        int listH = contentH - (listY - contentY);

        List<Object> filteredList = getFilteredArenasList();

        if (filteredList.isEmpty()) {
            String query = searchField != null ? searchField.method_1882().trim() : "";
            // Tells "no match for the query" apart from "no arenas at all" and echoes the trimmed
            // query.
            String emptyMsg = !query.isEmpty()
                    ? (isEn ? "No arenas matching \"" + query + "\"." : "Aucune arène ne correspond à \"" + query + "\".")
                    : (isEn ? "No arenas found." : "Aucune arène trouvée.");
            LeagueUI.emptyState(ctx, field_22793, contentX, listY, contentW, listH, emptyMsg, 1.0f);
            return;
        }

        // Setup client scissors for scrolling
        ctx.method_44379(contentX, listY, contentX + contentW, contentY + contentH);

        int itemH = 46;
        int gap = 6;
        int curY = listY + 2 + scrollY;

        for (int i = 0; i < filteredList.size(); i++) {
            Object item = filteredList.get(i);
            int rowY = curY + i * (itemH + gap);

            // Same culling as the community grid: skip rows above the list, stop at the first row
            // below the content area.
            if (rowY + itemH < listY) continue;
            if (rowY > contentY + contentH) break;

            // Extract serialized names & properties
            String name = "";
            String master = "";
            String type = "";
            // These defaults cover an item of neither known type, which then draws unnamed,
            // offline and unearned.
            String status = "offline";
            boolean isEarned = false;

            if (item instanceof BackendSync.OfficialArenaInfo oa) {
                name = oa.display_name;
                master = oa.master_name;
                type = oa.pokemon_type;
                status = oa.status;
                // Official rows read state.badges[badge_value - 1]; a badge_value outside 1 to 8
                // counts as unearned.
                isEarned = (state != null && state.badges != null && oa.badge_value >= 1 && oa.badge_value <= 8 && state.badges[oa.badge_value - 1] == 1);
            } else if (item instanceof BackendSync.WonArenaInfo wa) {
                name = wa.display_name;
                master = wa.master_name;
                type = wa.pokemon_type;
                status = wa.status;
                // Won arenas count as earned without consulting state.badges.
                isEarned = true;
            }

            boolean hov = mx >= contentX && mx <= contentX + contentW && my >= rowY && my <= rowY + itemH && my >= listY && my <= contentY + contentH;

            // Base row background
            int bgCol = isEarned ? 0x2510B981 : (hov ? 0xFF1A263B : 0xFF151D2E);
            int borderCol = isEarned ? 0xFFFFB830 : (hov ? 0xFF38BDF8 : 0xFF24344D);
            ModernRenderer.drawRoundedRectWithBorder(ctx, contentX, rowY, contentW, itemH, 6, bgCol, borderCol, 1);

            // Accent strip on left
            ctx.method_25294(contentX, rowY, contentX + 3, rowY + itemH, isEarned ? 0xFFFFB830 : getStatusColor(status));

            // Draw emojis/pixel icon
            String icon = OnyxApp.getBadgeIcon(type);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904((double) contentX + 22, (double) rowY + itemH / 2.0, 0);
            ctx.method_51448().method_22905(1.8f, 1.8f, 1.0f);
            ctx.method_25300(field_22793, icon, 0, -4, 0xFFFFFFFF);
            ctx.method_51448().method_22909();

            // Draw Arena info
            ctx.method_25303(field_22793, "§l" + name, contentX + 42, rowY + 8, isEarned ? 0xFFFFB830 : 0xFFFFFFFF);
            // A null or empty master shows a dash.
            ctx.method_51433(field_22793, "§7" + (isEn ? "Master: " : "Maître : ") + "§f" + (master != null && !master.isEmpty() ? master : "-"), contentX + 42, rowY + 22, 0xFFCBD5E1, false);

            // Status tag on the right side
            String statusText = getStatusLabel(status, isEn);
            int sw = field_22793.method_1727(statusText);
            // The status text ends 76 units before the row's right edge, leaving room for the
            // 60-wide button starting at contentW - 68.
            int pillX = contentX + contentW - sw - 76;
            ctx.method_51433(field_22793, statusText, pillX, rowY + 10, getStatusColor(status), false);

            // Detail Button on Right
            int btnX = contentX + contentW - 68;
            int btnY = rowY + (itemH - 18) / 2;
            int btnW = 60;
            int btnH = 18;
            boolean hovBtn = mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH && my >= listY && my <= contentY + contentH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, btnX, btnY, btnW, btnH, 4,
                    hovBtn ? 0xFF0284C7 : 0xFF151D2E, hovBtn ? 0xFF38BDF8 : 0xFF24344D, 1);
            ctx.method_25300(field_22793, isEn ? "Details" : "Détails", btnX + btnW / 2, btnY + 5, 0xFFFFFFFF);
        }

        // Closes the clip region opened before the rows.
        ctx.method_44380();
    }

    // =====================================================================
    // DETAILS PANEL (PREMIUM DASHBOARD CARD)
    // =====================================================================
    private void renderArenaDetails(class_332 ctx, int mx, int my) {
        // Stacks a hero card, schedule, description and rules cards, and a button row, adding each
        // card's height and gaps to dY from contentY + 6 + detailScrollY, so scrolling moves the
        // whole stack. handleClickInDetails rebuilds the same sum to place the buttons.
        boolean isEn = isEnglish();
        int dY = contentY + 6 + detailScrollY;

        // Defaults apply to a selection of neither type and are replaced field by field; empty
        // strings count as missing for difficulty, schedule, description and rules, while only
        // null counts for name, master, type and status.
        String name = "ARÈNE";
        String master = "-";
        String pokeType = "normal";
        String status = "offline";
        String difficulty = "★★★☆☆";
        double rating = 0.0;
        String schedule = isEn ? "No schedule declared" : "Aucun planning déclaré";
        String desc = isEn ? "No description available." : "Aucune description disponible pour cette arène.";
        String rules = isEn ? "Standard league rules apply." : "Règles standard de la ligue en vigueur.";
        String warpStr = "";
        String arenaId = "";
        boolean isEarned = false;

        if (selectedArenaDetails instanceof BackendSync.OfficialArenaInfo oa) {
            name = oa.display_name != null ? oa.display_name.toUpperCase() : name;
            master = oa.master_name != null ? oa.master_name : master;
            pokeType = oa.pokemon_type != null ? oa.pokemon_type : pokeType;
            status = oa.status != null ? oa.status : status;
            difficulty = (oa.difficulty != null && !oa.difficulty.isEmpty()) ? oa.difficulty : difficulty;
            // A rating of 0 or below keeps 0.0.
            rating = oa.avg_rating > 0 ? oa.avg_rating : rating;
            schedule = (oa.current_schedule != null && !oa.current_schedule.isEmpty()) ? oa.current_schedule : schedule;
            desc = (oa.description != null && !oa.description.isEmpty()) ? oa.description : desc;
            rules = (oa.rules != null && !oa.rules.isEmpty()) ? oa.rules : rules;
            warpStr = oa.warp_structure != null ? oa.warp_structure : "";
            arenaId = oa.arena_id != null ? oa.arena_id : "";
            isEarned = (state != null && state.badges != null && oa.badge_value >= 1 && oa.badge_value <= 8 && state.badges[oa.badge_value - 1] == 1);
        } else if (selectedArenaDetails instanceof BackendSync.WonArenaInfo wa) {
            name = wa.display_name != null ? wa.display_name.toUpperCase() : name;
            master = wa.master_name != null ? wa.master_name : master;
            pokeType = wa.pokemon_type != null ? wa.pokemon_type : pokeType;
            status = wa.status != null ? wa.status : status;
            difficulty = (wa.difficulty != null && !wa.difficulty.isEmpty()) ? wa.difficulty : difficulty;
            rating = wa.avg_rating > 0 ? wa.avg_rating : rating;
            desc = (wa.description != null && !wa.description.isEmpty()) ? wa.description : desc;
            rules = (wa.rules != null && !wa.rules.isEmpty()) ? wa.rules : rules;
            warpStr = wa.warp_structure != null ? wa.warp_structure : "";
            arenaId = wa.arena_id != null ? wa.arena_id : "";
            isEarned = true;
        }

        // ---- 1. HERO HEADER BANNER ----
        int heroH = 76;
        ModernRenderer.drawRoundedRectWithBorder(ctx, contentX, dY, contentW, heroH, 8, 0xFF151D2E, 0xFF24344D, 1);

        // Draw Large Premium Avatar Square
        int avSz = 54;
        int avX = contentX + 12;
        // Centres the 54-unit avatar in the 76-unit hero: 11 units from its top.
        int avY = dY + (heroH - avSz) / 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, avX, avY, avSz, avSz, 8, 0x40101928, isEarned ? 0xFFFFB830 : 0xFF24344D, 1);
        String badgeIcon = OnyxApp.getBadgeIcon(pokeType);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22904((double) avX + avSz / 2.0, (double) avY + avSz / 2.0 + 2.0, 0);
        ctx.method_51448().method_22905(2.6f, 2.6f, 1.0f);
        ctx.method_25300(field_22793, badgeIcon, 0, -4, 0xFFFFFFFF);
        ctx.method_51448().method_22909();

        // Draw arena Text details
        int textLeft = avX + avSz + 14;
        String typeDisplay = OnyxApp.getTypeName(pokeType, isEn).toUpperCase();
        ctx.method_25303(field_22793, "§l" + name, textLeft, dY + 10, 0xFFFFB830);
        ctx.method_51433(field_22793, (isEn ? "§7Type: §b" : "§7Type : §b") + typeDisplay + (isEarned ? (isEn ? " §a(Badge earned ✓)" : " §a(Badge acquis ✓)") : (isEn ? " §8(Not earned)" : " §8(Non acquis)")), textLeft, dY + 22, 0xFFCBD5E1, false);
        ctx.method_51433(field_22793, (isEn ? "Champion: §e" : "Champion : §e") + master, textLeft, dY + 36, 0xFFFFFFFF, false);

        String statusStr = getStatusLabel(status, isEn);
        ctx.method_51433(field_22793, (isEn ? "Status: " : "Statut : ") + statusStr, textLeft, dY + 48, getStatusColor(status), false);

        // Draw Stats tags on the right side of Hero
        int colRight = contentX + contentW - 120;
        ctx.method_51433(field_22793, (isEn ? "Difficulty: §b" : "Difficulté : §b") + difficulty, colRight, dY + 22, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, (isEn ? "Rating: §d" : "Note : §d") + LeagueProfileScreen.formatStars(rating), colRight, dY + 36, 0xFFFFFFFF, false);

        // Each section adds its 12-unit heading line, its card height and a gap; the running dY
        // places the next card.
        dY += heroH + 8;

        // ---- 2. SCHEDULE CARD ----
        ctx.method_51433(field_22793, "§6📅 " + (isEn ? "SCHEDULE" : "PLANNING"), contentX + 4, dY, 0xFFFFB830, false);
        dY += 12;

        List<String> rawSchedule = LeagueProfileScreen.formatSchedule(schedule, isEn);
        // 12 units per schedule line plus 10, at least 28. Example: three lines give 46.
        int schedH = Math.max(28, rawSchedule.size() * 12 + 10);
        ModernRenderer.drawRoundedRectWithBorder(ctx, contentX, dY, contentW, schedH, 6, 0xFF151D2E, 0xFF24344D, 1);
        for (int i = 0; i < rawSchedule.size(); i++) {
            ctx.method_51433(field_22793, "§7• §f" + rawSchedule.get(i), contentX + 12, dY + 6 + i * 12, 0xFFCBD5E1, false);
        }
        dY += schedH + 8;

        // ---- 3. DESCRIPTION CARD ----
        ctx.method_51433(field_22793, "§6📝 " + (isEn ? "DESCRIPTION" : "DESCRIPTION"), contentX + 4, dY, 0xFFFFB830, false);
        dY += 12;

        // Wraps to contentW - 24 via method_1728; height is 11 per wrapped line plus 10, at least
        // 26. Example: four lines give 54.
        List<class_5481> descWrapped = field_22793.method_1728(class_2561.method_43470(desc), contentW - 24);
        int descH = Math.max(26, descWrapped.size() * 11 + 10);
        ModernRenderer.drawRoundedRectWithBorder(ctx, contentX, dY, contentW, descH, 6, 0xFF151D2E, 0xFF24344D, 1);
        for (int i = 0; i < descWrapped.size(); i++) {
            ctx.method_51430(field_22793, descWrapped.get(i), contentX + 12, dY + 6 + i * 11, 0xFFBBC4D1, false);
        }
        dY += descH + 8;

        // ---- 4. RULES CARD ----
        ctx.method_51433(field_22793, "§6📜 " + (isEn ? "RULES" : "RÈGLES DU DÉFI"), contentX + 4, dY, 0xFFFFB830, false);
        dY += 12;

        List<class_5481> rulesWrapped = field_22793.method_1728(class_2561.method_43470(rules), contentW - 24);
        int rulesH = Math.max(26, rulesWrapped.size() * 11 + 10);
        ModernRenderer.drawRoundedRectWithBorder(ctx, contentX, dY, contentW, rulesH, 6, 0xFF151D2E, 0xFF24344D, 1);
        for (int i = 0; i < rulesWrapped.size(); i++) {
            ctx.method_51430(field_22793, rulesWrapped.get(i), contentX + 12, dY + 6 + i * 11, 0xFFBBC4D1, false);
        }
        // The gap before the buttons is 12 rather than 8; handleClickInDetails adds the same 12.
        dY += rulesH + 12;

        // ---- 5. BUTTONS ROW ----
        int totalBtnW = (warpStr != null && !warpStr.isEmpty()) ? 280 : 150;
        int btnStartX = contentX + (contentW - totalBtnW) / 2;

        // Discord Challenge Button
        int discordW = 135;
        int discordH = 22;
        boolean hovDiscord = mx >= btnStartX && mx <= btnStartX + discordW && my >= dY && my <= dY + discordH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, btnStartX, dY, discordW, discordH, 6,
                hovDiscord ? 0xFF27A05A : 0xFF1E7A42, hovDiscord ? 0xFF4DDB8A : 0xFF1E7A42, 1);
        ctx.method_25300(field_22793, isEn ? "Challenge Discord" : "Défier sur Discord", btnStartX + discordW / 2, dY + 7, 0xFFFFFFFF);
        // Stores the stack height without scroll: bottom of the button row plus 6, minus contentY.
        // Example: at zero scroll with buttons at contentY + 250 it is 278. method_25401 reads
        // this, so it reflects the last render.
        detailContentH = dY + discordH + 6 - (contentY + detailScrollY);

        // Warp Button (if location data exists)
        if (warpStr != null && !warpStr.isEmpty()) {
            int warpX = btnStartX + discordW + 10;
            int warpW = 135;
            boolean hovWarp = mx >= warpX && mx <= warpX + warpW && my >= dY && my <= dY + discordH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, warpX, dY, warpW, discordH, 6,
                    hovWarp ? 0xFF0284C7 : 0xFF0369A1, hovWarp ? 0xFF7DD3FC : 0xFF38BDF8, 1);
            ctx.method_25300(field_22793, isEn ? "Teleport to Gym" : "Téléportation Arène", warpX + warpW / 2, dY + 7, 0xFFFFFFFF);
        }
    }

    // =====================================================================
    // HOVER TOOLTIP (Fancy detailed dashboard styling)
    // =====================================================================
    private void renderHoveredTooltip(class_332 ctx, HoveredBadgeInfo b, int mx, int my) {
        // lines and colors grow in step and are read by the same index, so every line added needs
        // exactly one colour added.
        boolean isEn = isEnglish();

        List<String> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();

        // Title (suitable name of badge)
        String badgeTitle = "";
        // badge_name wins when an official record has one; otherwise a title is built from
        // typeName.
        if (b.official != null && b.official.badge_name != null && !b.official.badge_name.isEmpty()) {
            badgeTitle = b.official.badge_name;
        } else {
            badgeTitle = isEn ? ("Badge of " + b.typeName) : ("Badge " + b.typeName);
        }

        lines.add("✦ " + badgeTitle.toUpperCase());
        colors.add(0xFFFFB830);

        // Info 1
        String arenaName = b.official != null && b.official.display_name != null ? b.official.display_name : (b.won != null && b.won.display_name != null ? b.won.display_name : "Arène");
        // Arena name and master come from the official record first, then the won record, then a
        // fixed fallback.
        lines.add((isEn ? "Arena: " : "Arène : ") + arenaName);
        colors.add(0xFFFFFFFF);

        // Info 2
        String master = b.official != null && b.official.master_name != null ? b.official.master_name : (b.won != null && b.won.master_name != null ? b.won.master_name : (isEn ? "None" : "Aucun"));
        lines.add((isEn ? "Master: " : "Maître : ") + master);
        colors.add(0xFFCBD5E1);

        // Info 3
        String typeStr = (isEn ? "Type: " : "Type : ") + b.typeName + (b.slot > 0 ? " • Slot #" + b.slot : "");
        // The slot number is added only when slot is above 0, which only official slots pass.
        lines.add(typeStr);
        colors.add(0xFF94A3B8);

        // Info 4
        lines.add(b.isEarned ? (isEn ? "Status: ✔ Earned" : "Statut : ✔ Obtenu") : (isEn ? "Status: ✘ Locked" : "Statut : ✘ Non obtenu"));
        colors.add(b.isEarned ? 0xFF10B981 : 0xFFEF4444);

        // Info 5 (Current activity)
        if (b.official != null) {
            // The live status and difficulty lines appear only for official records.
            lines.add((isEn ? "Live: " : "Activité : ") + getStatusLabel(b.official.status, isEn));
            colors.add(getStatusColor(b.official.status));
            if (b.official.difficulty != null && !b.official.difficulty.isEmpty()) {
                lines.add((isEn ? "Difficulty: " : "Difficulté : ") + b.official.difficulty);
                colors.add(0xFF38BDF8);
            }
        }

        // Call to Action
        lines.add(isEn ? "§b✦ Click to view full details" : "§b✦ Clic pour voir les détails complets");
        colors.add(0xFF38BDF8);

        // Tooltip Position & Size
        int pad = 7;
        int lineH = 11;
        int maxW = 0;
        for (String l : lines) {
            maxW = Math.max(maxW, field_22793.method_1727(l));
        }
        // Width is the widest line plus 7 on each side; height is 11 per line plus 14. Example:
        // seven lines at most 150 wide give a 164 by 91 box.
        int ttW = maxW + pad * 2;
        int ttH = lines.size() * lineH + pad * 2;

        // Placed to the right of the pointer and 8 above it; it flips left if it would come within
        // 6 units of the right edge, then is clamped vertically, with the top clamp applied last
        // so it wins on very short screens.
        int tx = mx + 12;
        int ty = my - 8;
        if (tx + ttW > field_22789 - 6) tx = mx - ttW - 8;
        if (ty + ttH > field_22790 - 6) ty = field_22790 - ttH - 6;
        if (ty < 6) ty = 6;

        // Draw Tooltip Box on topmost layer
        ctx.method_51452();
        RenderSystem.disableDepthTest();
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 500); // Push tooltip forward z-index

        ModernRenderer.drawRoundedRectWithBorder(ctx, tx, ty, ttW, ttH, 6, 0xFF0A0E18, 0x4038BDF8, 1);
        ModernRenderer.drawGlassRect(ctx, tx + 1, ty + 1, ttW - 2, ttH - 2, 5, 0x18FFFFFF);

        for (int i = 0; i < lines.size(); i++) {
            ctx.method_51433(field_22793, lines.get(i), tx + pad, ty + pad + i * lineH, colors.get(i), false);
        }

        ctx.method_51452();
        ctx.method_51448().method_22909();
        RenderSystem.enableDepthTest();
    }

    // =====================================================================
    // LOADING ANIMATION
    // =====================================================================
    private void renderLoading(class_332 ctx) {
        // Shows 0 to 3 dots, moving on every 400 ms. Example: a clock of 1000 ms gives t = 2 and
        // two dots.
        long t = System.currentTimeMillis() / 400;
        int dots = (int) (t % 4);
        StringBuilder dotsStr = new StringBuilder();
        for (int i = 0; i < dots; i++) dotsStr.append(".");
        String text = (isEnglish() ? "Synchronizing" : "Synchronisation") + dotsStr.toString();
        ctx.method_25300(field_22793, text, panelX + actualW / 2, contentY + contentH / 2 - 4, 0xFF94A3B8);
    }

    // =====================================================================
    // MOUSE CLICK EVENT HANDLING
    // =====================================================================
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only button 0 is handled here. Tests run header buttons first, then details-mode
        // controls, tabs, and finally the active view, and each hit returns true at once.
        if (button != 0) return super.method_25402(mx, my, button);

        // 1. Close button click
        int closeX = panelX + actualW - 26;
        int closeY = panelY + 7;
        if (mx >= closeX && mx <= closeX + 18 && my >= closeY && my <= closeY + 18) {
            playClickSound();
            method_25419();
            return true;
        }

        // 2. Sync button click
        int syncX = panelX + actualW - 48;
        int syncY = panelY + 7;
        if (mx >= syncX && mx <= syncX + 18 && my >= syncY && my <= syncY + 18) {
            playClickSound();
            // This sync has no throttle; its callback only clears loading and does not assign
            // state the way method_25426's callback does.
            loading = true;
            PhoneDataManager.forceSync();
            GoogleSheetsSync.fetchAsync(this.field_22787, () -> {
                loading = false;
            });
            return true;
        }

        // 3. Details mode back button click
        if (selectedArenaDetails != null) {
            int backBtnX = panelX + 10;
            int backBtnY = panelY + 6;
            if (mx >= backBtnX && mx <= backBtnX + 56 && my >= backBtnY && my <= backBtnY + 18) {
                playClickSound();
                selectedArenaDetails = null;
                detailScrollY = 0;
                updateSearchFieldVisibility();
                return true;
            }

            // Handle clicking inside details view (e.g. Discord challenge, Warp)
            if (handleClickInDetails(mx, my)) {
                return true;
            }
            return super.method_25402(mx, my, button);
        }

        // 4. Tabs selection in header
        String title = isEnglish() ? "✦ BADGE CASE" : "✦ BOÎTE À BADGES";
        int badgePillX = panelX + field_22793.method_1727(title) + 18;
        int tabsStartX = badgePillX + 54;
        int tabsW = (panelX + actualW - 54) - tabsStartX;

        if (tabsW > 180 && mx >= tabsStartX && mx <= tabsStartX + tabsW && my >= panelY + 6 && my <= panelY + 26) {
            // Check exact glass tabs
            int tabCount = 3;
            // Splits tabsW into three tabs with 4-unit gaps. Example: tabsW 244 gives (244 - 8) /
            // 3 = 78, with tabs at tabsStartX, +82 and +164. Clicking the active tab falls through
            // to the checks below.
            int singleTabW = (tabsW - 2 * 4) / tabCount;
            for (int i = 0; i < tabCount; i++) {
                int tx = tabsStartX + i * (singleTabW + 4);
                if (mx >= tx && mx <= tx + singleTabW && currentTab != i) {
                    playClickSound();
                    currentTab = i;
                    scrollY = 0;
                    updateSearchFieldVisibility();
                    return true;
                }
            }
        }

        // 5. List Row Click (ALL ARENAS tab) or Badge Slot Click
        if (currentTab == TAB_OFFICIAL) {
            // Slot Grid Click
            int cols = 4;
            // This geometry mirrors renderOfficialBadgesGrid, including the fixed start 14 below
            // contentY with no scroll.
            int cardW = 96;
            int cardH = 88;
            int gapX = 10;
            int gapY = 12;
            int totalGridW = (cols * cardW) + ((cols - 1) * gapX);
            int startX = contentX + (contentW - totalGridW) / 2;
            int startY = contentY + 14;

            for (int i = 0; i < 8; i++) {
                int c = i % cols;
                int r = i / cols;
                int bx = startX + c * (cardW + gapX);
                int by = startY + r * (cardH + gapY);

                // Every slot is clickable, even one with no arena or champion.
                if (mx >= bx && mx <= bx + cardW && my >= by && my <= by + cardH) {
                    playClickSound();
                    BackendSync.OfficialArenaInfo arena = findOfficialArena(i + 1);
                    if (arena != null) {
                        selectedArenaDetails = arena;
                    } else {
                        // Construct fallback arena
                        BackendSync.OfficialArenaInfo fallback = new BackendSync.OfficialArenaInfo();
                        // A slot with no backend record gets a placeholder built from the slot
                        // tables; badge_value is set so the details view can find earned status in
                        // state.badges.
                        fallback.badge_value = i + 1;
                        fallback.display_name = (isEnglish() ? ARENA_TYPES_EN[i] : ARENA_TYPES_FR[i]) + " Gym";
                        fallback.pokemon_type = DEFAULT_TYPES[i];
                        fallback.master_name = isEnglish() ? "Unknown" : "Inconnu";
                        fallback.status = "offline";
                        selectedArenaDetails = fallback;
                    }
                    detailScrollY = 0;
                    updateSearchFieldVisibility();
                    return true;
                }
            }
        }

        if (currentTab == TAB_COMMUNITY) {
            // Rebuilds the community list with the same filter as renderCommunityBadgesGrid, so
            // index i matches the card drawn at that position.
            List<BackendSync.WonArenaInfo> communityBadges = new ArrayList<>();
            if (state != null && state.wonArenas != null) {
                for (BackendSync.WonArenaInfo wa : state.wonArenas) {
                    boolean isOfficial = "OFFICIAL".equalsIgnoreCase(wa.type) || (wa.badge_value >= 1 && wa.badge_value <= 8);
                    if (!isOfficial) communityBadges.add(wa);
                }
            }

            int cols = 4;
            int cardW = 96;
            int cardH = 88;
            int gapX = 10;
            int gapY = 12;
            int totalGridW = (cols * cardW) + ((cols - 1) * gapX);
            int startX = contentX + (contentW - totalGridW) / 2;
            // Includes scrollY, as the community grid does when drawing.
            int startY = contentY + 10 + scrollY;

            for (int i = 0; i < communityBadges.size(); i++) {
                int c = i % cols;
                int r = i / cols;
                int bx = startX + c * (cardW + gapX);
                int by = startY + r * (cardH + gapY);

                if (mx >= bx && mx <= bx + cardW && my >= by && my <= by + cardH && my >= contentY && my <= contentY + contentH) {
                    playClickSound();
                    selectedArenaDetails = communityBadges.get(i);
                    detailScrollY = 0;
                    updateSearchFieldVisibility();
                    return true;
                }
            }
        }

        // Clicks here either hit the search bar or a list row; a click on the bar never reaches
        // the rows.
        if (currentTab == TAB_ARENAS) {
            int barX = contentX;
            int barY = contentY + 2;
            int barW = contentW;
            int barH = 20;

            // Inside the bar a click either clears the text through the 16-square glyph on the
            // right or focuses the field and passes the click on to it.
            if (mx >= barX && mx <= barX + barW && my >= barY && my <= barY + barH) {
                if (searchField != null) {
                    if (!searchField.method_1882().isEmpty()) {
                        int clearBtnX = barX + barW - 18;
                        int clearBtnY = barY + 2;
                        if (mx >= clearBtnX && mx <= clearBtnX + 16 && my >= clearBtnY && my <= clearBtnY + 16) {
                            playClickSound();
                            searchField.method_1852("");
                            scrollY = 0;
                            return true;
                        }
                    }
                    searchField.method_25365(true);
                    this.method_25395(searchField);
                    searchField.method_25402(mx, my, button);
                    return true;
                }
            } else if (searchField != null && searchField.method_25370()) {
                searchField.method_25365(false);
                this.method_25395(null);
            }

            // Row geometry mirrors renderAllArenasList; the my >= listY test excludes rows
            // scrolled up under the bar.
            int listY = barY + barH + 4;
            List<Object> filteredList = getFilteredArenasList();
            int itemH = 46;
            int gap = 6;
            int curY = listY + 2 + scrollY;

            for (int i = 0; i < filteredList.size(); i++) {
                int rowY = curY + i * (itemH + gap);

                if (mx >= contentX && mx <= contentX + contentW && my >= rowY && my <= rowY + itemH && my >= listY && my <= contentY + contentH) {
                    playClickSound();
                    // Stores the element itself, which stays valid after the shared buffer is
                    // rebuilt.
                    selectedArenaDetails = filteredList.get(i);
                    detailScrollY = 0;
                    updateSearchFieldVisibility();
                    return true;
                }
            }
        }

        return super.method_25402(mx, my, button);
    }

    /**
     * Rebuilds the y of the button row from the card heights, then tests the Discord and warp
     * buttons; each action closes the screen once it has been triggered.
     */
    private boolean handleClickInDetails(double mx, double my) {
        boolean isEn = isEnglish();

        // Recalculate the Y location of the buttons (duplicated from render details layout math)
        String warpStr = "";
        String arenaId = "";
        String arenaName = "";
        String masterName = "";

        if (selectedArenaDetails instanceof BackendSync.OfficialArenaInfo oa) {
            warpStr = oa.warp_structure != null ? oa.warp_structure : "";
            arenaId = oa.arena_id != null ? oa.arena_id : "";
            arenaName = oa.display_name != null ? oa.display_name : "";
            masterName = oa.master_name != null ? oa.master_name : "";
        } else if (selectedArenaDetails instanceof BackendSync.WonArenaInfo wa) {
            warpStr = wa.warp_structure != null ? wa.warp_structure : "";
            arenaId = wa.arena_id != null ? wa.arena_id : "";
            arenaName = wa.display_name != null ? wa.display_name : "";
            masterName = wa.master_name != null ? wa.master_name : "";
        }

        int heroH = 76;
        String schedule = isEn ? "No schedule" : "Aucun planning";
        if (selectedArenaDetails instanceof BackendSync.OfficialArenaInfo oaSchedule && oaSchedule.current_schedule != null) {
            schedule = oaSchedule.current_schedule;
        }
        int schedLines = LeagueProfileScreen.formatSchedule(schedule, isEn).size();
        int schedH = Math.max(28, schedLines * 12 + 10);

        String desc = isEn ? "No description" : "Aucune description";
        if (selectedArenaDetails instanceof BackendSync.OfficialArenaInfo oaDesc && oaDesc.description != null) {
            desc = oaDesc.description;
        } else if (selectedArenaDetails instanceof BackendSync.WonArenaInfo wa && wa.description != null) {
            desc = wa.description;
        }
        int descH = Math.max(26, field_22793.method_1728(class_2561.method_43470(desc), contentW - 24).size() * 11 + 10);

        String rules = isEn ? "Standard rules" : "Règles standard";
        if (selectedArenaDetails instanceof BackendSync.OfficialArenaInfo oaRules && oaRules.rules != null) {
            rules = oaRules.rules;
        } else if (selectedArenaDetails instanceof BackendSync.WonArenaInfo wa && wa.rules != null) {
            rules = wa.rules;
        }
        int rulesH = Math.max(26, field_22793.method_1728(class_2561.method_43470(rules), contentW - 24).size() * 11 + 10);

        // Sum of renderArenaDetails' advances. Example: schedH 28, descH 26, rulesH 26 and zero
        // scroll give contentY + 6 + 84 + 48 + 46 + 50 = contentY + 234.
        int dY = contentY + 6 + detailScrollY + heroH + 8          // Hero Card
                + 12 + schedH + 8      // Schedule Card
                + 12 + descH + 8       // Description Card
                + 12 + rulesH + 12;    // Rules Card

        int totalBtnW = (warpStr != null && !warpStr.isEmpty()) ? 280 : 150;
        int btnStartX = contentX + (contentW - totalBtnW) / 2;

        // Discord Challenge Click
        int discordW = 135;
        int discordH = 22;
        // Both button tests also require the pointer inside the content area, so buttons scrolled
        // out of view do not respond.
        if (mx >= btnStartX && mx <= btnStartX + discordW && my >= dY && my <= dY + discordH && my >= contentY && my <= contentY + contentH) {
            playClickSound();
            // The name and id fall back to a fixed placeholder and an empty string when
            // field_22787 or its field_1724 is null.
            String playerName = field_22787 != null && field_22787.field_1724 != null ? field_22787.field_1724.method_5477().getString() : "Inconnu";
            String playerUuid = field_22787 != null && field_22787.field_1724 != null ? field_22787.field_1724.method_5845() : "";

            // Sends the player with the arena id, name and master; the message shown afterwards
            // does not depend on what this call returns.
            DiscordWebhook.sendCombatRequest(playerName, playerUuid, arenaId, arenaName, masterName);

            if (field_22787 != null && field_22787.field_1724 != null) {
                field_22787.field_1724.method_7353(class_2561.method_43470(isEn ? "§aChallenge sent on Discord for §f" + arenaName + " §a!" : "§aDéfi envoyé sur Discord pour §f" + arenaName + " §a!"), true);
            }
            method_25419();
            return true;
        }

        // Warp click (if exists)
        if (warpStr != null && !warpStr.isEmpty()) {
            int warpX = btnStartX + discordW + 10;
            int warpW = 135;
            if (mx >= warpX && mx <= warpX + warpW && my >= dY && my <= dY + discordH && my >= contentY && my <= contentY + contentH) {
                playClickSound();
                if (field_22787 != null && field_22787.field_1724 != null) {
                    // Passes "warp " plus the trimmed warp_structure to method_45731, then plays a
                    // sound; the screen closes even when field_1724 is null.
                    field_22787.field_1724.field_3944.method_45731("warp " + warpStr.trim());
                    field_22787.field_1724.method_5783(class_3417.field_14879, 1.0f, 1.0f);
                }
                method_25419();
                return true;
            }
        }

        return false;
    }

    // =====================================================================
    // SCROLL, KEYBOARD INPUT & EVENTS
    // =====================================================================
    @Override
    public boolean method_25401(double mx, double my, double hAmt, double vAmt) {
        // 18 units per wheel step; each offset is held between a lower limit and 0, where the
        // limit is the visible height minus the content height, or 0 if that is positive. Every
        // path returns true.
        int delta = (int) (vAmt * 18.0);
        if (selectedArenaDetails != null) {
            detailScrollY += delta;
            // Clamped to 0 first, then to the lower limit; since that limit is never above 0 the
            // result stays in range even when content fits.
            detailScrollY = Math.min(0, detailScrollY);
            // Details content height as measured by the last details render
            int estimatedTotalH = detailContentH;
            // The details height comes from the last render; when contentH is at least that
            // height, scrolling stays at 0.
            int maxScroll = Math.min(0, contentH - estimatedTotalH);
            // Example: contentH 221 and detailContentH 300 give a limit of -79, so detailScrollY
            // stops at -79.
            detailScrollY = Math.max(maxScroll, detailScrollY);
        } else {
            scrollY += delta;
            scrollY = Math.min(0, scrollY);

            // Boundaries
            int totalH = 0;
            int visibleH = contentH;

            if (currentTab == TAB_COMMUNITY) {
                // Counts every entry of state.wonArenas, in rows of 100 plus 20. Example: 9
                // entries make 3 rows and 320; against contentH 221 the limit is -99.
                int count = state != null && state.wonArenas != null ? state.wonArenas.size() : 0;
                int rows = (int) Math.ceil(count / 4.0);
                totalH = rows * (88 + 12) + 20;
            } else if (currentTab == TAB_ARENAS) {
                // Rows take 52 each plus 10, compared with contentH - 26 for the bar. Example: 6
                // rows give 322 against 195, a limit of -127.
                int count = getFilteredArenasList().size();
                visibleH = contentH - 26;
                totalH = count * (46 + 6) + 10;
            }

            // On the official tab totalH stays 0, so the limit is 0 and that grid does not scroll.
            int maxScroll = Math.min(0, visibleH - totalH);
            scrollY = Math.max(maxScroll, scrollY);
        }
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys reach the search field only when both method_1885 and method_25370 report true on
        // it; otherwise they go to the superclass.
        if (searchField != null && searchField.method_1885() && searchField.method_25370()) {
            // For key 256 a first press clears a non-empty query; a press on empty text drops
            // focus and closes the screen.
            if (keyCode == 256) {
                if (!searchField.method_1882().isEmpty()) {
                    searchField.method_1852("");
                    scrollY = 0;
                    return true;
                }
                searchField.method_25365(false);
                this.method_25395(null);
                method_25419();
                return true;
            }
            // Other keys go to the field first and fall through to the superclass only if it does
            // not use them.
            if (searchField.method_25404(keyCode, scanCode, modifiers)) return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Same gate as method_25404, so typed characters reach the field only while it is shown
        // and focused.
        if (searchField != null && searchField.method_1885() && searchField.method_25370()) {
            if (searchField.method_25400(chr, modifiers)) {
                return true;
            }
        }
        return super.method_25400(chr, modifiers);
    }

    /**
     * Shown only on the arenas tab outside details mode; when hidden it loses focus and, if
     * method_25399 returns it, is released via method_25395 so keys stop going to it.
     */
    private void updateSearchFieldVisibility() {
        if (searchField != null) {
            boolean visible = this.currentTab == TAB_ARENAS && this.selectedArenaDetails == null;
            searchField.method_1862(visible);
            if (!visible) {
                searchField.method_25365(false);
                if (this.method_25399() == searchField) {
                    this.method_25395(null);
                }
            }
        }
    }

    /**
     * Returns official arenas first in state order, then won arenas whose arena_id is not an
     * official id; won entries with a null id are kept, and won entries repeating each other are
     * not merged. The result is the shared buffer.
     */
    private List<Object> getAllArenasList() {
        List<Object> allList = allArenasBuffer;
        var ids = arenaIdsBuffer;
        allList.clear();
        ids.clear();
        if (state != null && state.officialArenas != null) {
            for (var oa : state.officialArenas) {
                allList.add(oa);
                if (oa.arena_id != null) ids.add(oa.arena_id);
            }
        }
        if (state != null && state.wonArenas != null) {
            for (var wa : state.wonArenas) {
                if (wa.arena_id != null && ids.contains(wa.arena_id)) continue;
                allList.add(wa);
            }
        }
        return allList;
    }

    private List<Object> getFilteredArenasList() {
        List<Object> all = getAllArenasList();
        // A null, empty or whitespace-only query returns the unfiltered buffer.
        if (searchField == null || searchField.method_1882() == null || searchField.method_1882().trim().isEmpty()) {
            return all;
        }
        String query = normalizeSearch(searchField.method_1882());
        List<Object> filtered = filteredArenasBuffer;
        filtered.clear();
        // Keeps an item when the normalised query is a substring of its normalised name, master or
        // type; null fields never match.
        for (Object item : all) {
            String name = "";
            String master = "";
            String type = "";
            if (item instanceof BackendSync.OfficialArenaInfo oa) {
                name = oa.display_name;
                master = oa.master_name;
                type = oa.pokemon_type;
            } else if (item instanceof BackendSync.WonArenaInfo wa) {
                name = wa.display_name;
                master = wa.master_name;
                type = wa.pokemon_type;
            }
            boolean matchesName = name != null && normalizeSearch(name).contains(query);
            boolean matchesOwner = master != null && normalizeSearch(master).contains(query);
            boolean matchesType = type != null && normalizeSearch(type).contains(query);
            if (matchesName || matchesOwner || matchesType) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    private static String normalizeSearch(String value) {
        if (value == null) return "";
        // Decomposes to NFD and strips combining marks, then lower-cases with Locale.ROOT and
        // trims, so accents, case and outer spaces are ignored. Example: " Maître " becomes
        // "maitre".
        String raw = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return raw.toLowerCase(Locale.ROOT).trim();
    }

    // =====================================================================
    // HELPERS
    // =====================================================================
    private BackendSync.OfficialArenaInfo findOfficialArena(int slotValue) {
        // Linear scan returning the first official arena with this badge_value, so a later arena
        // with the same value does not reach its slot.
        if (state == null || state.officialArenas == null) return null;
        for (var oa : state.officialArenas) {
            if (oa.badge_value == slotValue) return oa;
        }
        return null;
    }

    private int countEarnedOfficialBadges() {
        if (state == null || state.badges == null) return 0;
        int count = 0;
        // Looks only at the first eight entries, so a longer array cannot push the count past the
        // 8 shown in the pill.
        for (int i = 0; i < Math.min(8, state.badges.length); i++) {
            if (state.badges[i] == 1) count++;
        }
        return count;
    }

    private int allArenasCount() {
        return getAllArenasList().size();
    }

    private int getStatusColor(String status) {
        // Lower-cases with the default locale; null and every unrecognised value share the
        // fallback shade. getStatusLabel matches the same four keys, so a new status needs a case
        // in both methods.
        if (status == null) return 0xFF94A3B8;
        return switch (status.toLowerCase()) {
            case "online" -> 0xFF2ECC71;
            case "available" -> 0xFF0A84FF;
            case "offline_available" -> 0xFFFFA500;
            case "indisponible" -> 0xFFEF4444;
            default -> 0xFF94A3B8; // offline
        };
    }

    private String getStatusLabel(String status, boolean isEn) {
        // Null and unrecognised values read as offline, matching getStatusColor's fallback.
        if (status == null) return isEn ? "Offline" : "Hors ligne";
        return switch (status.toLowerCase()) {
            case "online" -> isEn ? "Online" : "En ligne";
            case "available" -> isEn ? "Available" : "Disponible";
            case "offline_available" -> isEn ? "Scheduled" : "Planifié";
            case "indisponible" -> isEn ? "Unavailable" : "Indisponible";
            default -> isEn ? "Offline" : "Hors ligne";
        };
    }

    private boolean isEnglish() {
        try {
            // Any language code starting with en counts as English; a missing field_22787, a
            // missing language source or any exception falls back to the French strings.
            if (field_22787 == null || field_22787.method_1526() == null) {
                return false;
            }
            String lang = field_22787.method_1526().method_4669();
            return lang != null && lang.toLowerCase().startsWith("en");
        } catch (Exception e) {
            return false;
        }
    }

    private void playClickSound() {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
        }
    }

    @Override
    public void method_25419() {
        // Plays a different sound than playClickSound; every closing path in this class (close
        // button, Discord, warp, key 256) goes through here.
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.POKEMON_DOOR, 1.0f));
        }
        super.method_25419();
    }

    @Override
    public boolean method_25421() { return false; }

    // =====================================================================
    // SUB-CLASSES
    // =====================================================================
    private static class HoveredBadgeInfo {
        /**
         * Each constructor sets exactly one of official and won; official can still be null when
         * an empty slot is hovered, leaving both null, and the tooltip handles that with its
         * fallbacks.
         */
        final BackendSync.OfficialArenaInfo official;
        final BackendSync.WonArenaInfo won;
        final int slot;
        final String typeName;
        final String pokeType;
        final String badgeIcon;
        final boolean isEarned;

        HoveredBadgeInfo(BackendSync.OfficialArenaInfo oa, int slot, String typeName, String pokeType, String badgeIcon, boolean isEarned) {
            this.official = oa;
            this.won = null;
            this.slot = slot;
            this.typeName = typeName;
            this.pokeType = pokeType;
            this.badgeIcon = badgeIcon;
            this.isEarned = isEarned;
        }

        HoveredBadgeInfo(BackendSync.WonArenaInfo wa, int slot, String typeName, String pokeType, String badgeIcon, boolean isEarned) {
            this.official = null;
            this.won = wa;
            this.slot = slot;
            this.typeName = typeName;
            this.pokeType = pokeType;
            this.badgeIcon = badgeIcon;
            this.isEarned = isEarned;
        }
    }
}
