/*
 * Draws and drives a phone app for counting encounters while hunting shiny or radiant species,
 * with a home list of active hunts, a favorites tab with an in-game HUD switch, and a history tab
 * of finished hunts. render runs every frame and is the only entry point for mouse input: it reads
 * the shared PhoneState, draws the header, the scrolled tab content and the bottom navigation,
 * then overlays whichever modal is open and a short-lived toast. The modals are creating a hunt, a
 * hunt's details, and that hunt's encounter log. keyPressed and charTyped feed keyboard input into
 * the create modal and let ESC step back out of the modals. The host reads and writes scroll
 * positions through getScrollOffset and setScrollOffset, and each tab render recomputes the scroll
 * limit that the next setScrollOffset call clamps against. Changes to hunts, favorites or the HUD
 * flag are made directly on the shared state and followed by PhoneDataManager.saveAsync.
 */
package net.velneza.client.phone.apps.shinyhunt;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velneza.arena.gui.DsBattleSpriteRepository;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

public final class ShinyHuntApp {

    /**
     * The three pages reachable from the bottom navigation; the bottom bar always offers the two
     * tabs other than the current one.
     */
    public enum Tab { HOME, FAVORITES, HISTORY }
    /**
     * Current page; changed only through switchTab, which also resets scrolling and closes any
     * modal.
     */
    private Tab currentTab = Tab.HOME;

    /**
     * Scroll position actually drawn this frame; render eases it toward targetScrollOffset.
     */
    private float scrollOffset = 0;
    /**
     * Destination the host sets through setScrollOffset, already clamped to the range 0 to
     * maxScroll.
     */
    private float targetScrollOffset = 0;
    /**
     * Written by whichever tab rendered last, so setScrollOffset clamps against the previous
     * frame's content height.
     */
    private float maxScroll = 0;

    // Modal
    private boolean createModalOpen = false;
    /**
     * Hunt shown in the detail or log modal; while it is non-null, background clicks are ignored
     * and keys are consumed.
     */
    private PhoneState.ShinyHuntCounter selectedHunt = null;
    /**
     * Only meaningful while selectedHunt is set; it switches that modal from the detail view to
     * the encounter list.
     */
    private boolean viewingEncounterLogs = false;

    // Modal scroll
    private float modalScrollOffset = 0;
    /**
     * The log modal's own eased scroll pair, kept apart so the page scroll is preserved underneath
     * it.
     */
    private float targetModalScrollOffset = 0;
    /**
     * Set only by renderEncounterLogModal, so it keeps its last value while the log list is not
     * shown.
     */
    private float maxModalScroll = 0;

    private String createSearchText = "";
    private boolean createSearchFocused = false;
    /**
     * Compared case-insensitively against "SHINY" elsewhere; any other value is treated as
     * radiant.
     */
    private String createTargetForm = "SHINY";
    /**
     * openCreateModal overwrites this with 8192 before the modal can be seen, and the form buttons
     * set it to 8192 or 245760.
     */
    private int createBaseRate = 4096;
    /**
     * Species id picked in the create modal; blank means nothing is picked yet, which disables
     * Create and enables typing.
     */
    private String selectedSpecies = "";
    /**
     * Filled by updateSpeciesSuggestions with at most 10 matches, of which the dropdown shows the
     * first 5.
     */
    private List<String> speciesSuggestions = new ArrayList<>();

    /**
     * A blank message means no toast; otherwise it is drawn for 3000 ms after toastTime.
     */
    private String toastMessage = "";
    private long toastTime = 0;

    private boolean en() { return LanguageUtil.isEnglish(); }
    /**
     * The first argument is the French text and the second the English one, picked by the current
     * language on every call.
     */
    private String loc(String fr, String en) { return en() ? en : fr; }

    /**
     * mx and my are the mouse position and clicked is true only on the frame of a click; layout
     * and hit tests are redone every frame from x, y, w and h.
     */
    public void render(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                       double mx, double my, boolean clicked) {
        // Lerp scroll
        scrollOffset = class_3532.method_16439(0.25f, scrollOffset, targetScrollOffset);
        // Each frame covers a quarter of the remaining distance, e.g. 0 toward 40 goes 10, 17.5,
        // 23.1; the snap below 0.1 stops an endless tail of tiny steps.
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.1f)
            scrollOffset = targetScrollOffset;

        // Lerp modal scroll
        modalScrollOffset = class_3532.method_16439(0.25f, modalScrollOffset, targetModalScrollOffset);
        if (Math.abs(modalScrollOffset - targetModalScrollOffset) < 0.1f)
            modalScrollOffset = targetModalScrollOffset;

        // Full background
        ctx.method_25294(x, y, x + w, y + h, 0xFF08111E);

        // With no state loaded only the background is drawn; no header, tabs or input handling
        // happen.
        PhoneState state = PhoneDataManager.getState();
        if (state == null) return;
        // Missing containers are created here each frame so the tab, card and favorite code below
        // can use these lists without null checks.
        if (state.shinyHunt == null) state.shinyHunt = new PhoneState.ShinyHuntData();
        if (state.shinyHunt.activeHunts == null) state.shinyHunt.activeHunts = new ArrayList<>();
        if (state.shinyHunt.historyHunts == null) state.shinyHunt.historyHunts = new ArrayList<>();
        if (state.shinyHunt.favoriteHuntIds == null) state.shinyHunt.favoriteHuntIds = new ArrayList<>();

        // The content area is what is left between the two bars, e.g. h = 240 gives 240 - 38 - 34
        // = 168 pixels of scrollable space.
        int headerH = 38;
        int bottomNavH = 34;
        int contentY = y + headerH;
        int contentH = h - headerH - bottomNavH;

        // Modals get the raw click, while everything behind them gets a click only when no modal
        // is open, so one click cannot hit both layers.
        boolean modalActive = createModalOpen || selectedHunt != null;
        boolean bgClicked = clicked && !modalActive;

        // Header
        renderHeader(ctx, tr, x, y, w, headerH, mx, my, bgClicked);

        // Content
        ModernLeaguePhoneScreen.enableLocalScissor(ctx, x, contentY, w, contentH);
        // Cards start 6 pixels below the header and move up by the eased scroll amount; the
        // scissor hides whatever falls outside the content box.
        int itemY = contentY + 6 - (int) scrollOffset;
        // Cards only receive clicks that land inside the visible content area.
        boolean contentClicked = bgClicked && my >= contentY && my < contentY + contentH;

        // Each tab method draws its cards and also sets maxScroll for the next setScrollOffset
        // clamp.
        switch (currentTab) {
            case HOME      -> renderHomeTab(ctx, tr, x, itemY, w, contentH, state, mx, my, contentClicked);
            case FAVORITES -> renderFavoritesTab(ctx, tr, x, itemY, w, contentH, state, mx, my, contentClicked);
            case HISTORY   -> renderHistoryTab(ctx, tr, x, itemY, w, contentH, state, mx, my, contentClicked);
        }
        // Must pair with the enableLocalScissor above, or the bottom bar and modals would be
        // clipped to the content box.
        ModernLeaguePhoneScreen.disableScissorSafe(ctx);

        // Bottom Nav
        renderBottomNav(ctx, tr, x, y + h - bottomNavH, w, bottomNavH, mx, my, bgClicked);

        // Modals on top
        if (modalActive) {
            // Isolate depth rendering for modals
            ctx.method_51452(); // ctx.flush() -> forces buffers draw
            ctx.method_51448().method_22903(); // push pose
            ctx.method_51448().method_46416(0, 0, 300); // Z = 300 translation puts the modal above the content

            // The create modal takes precedence over a selected hunt; the modal methods may return
            // early because the pose push and pop around them stay balanced here.
            if (createModalOpen)
                renderCreateModal(ctx, tr, x, y, w, h, mx, my, clicked);
            else if (selectedHunt != null) {
                // The log view replaces the detail view for the same hunt; its back button returns
                // to the detail view.
                if (viewingEncounterLogs) renderEncounterLogModal(ctx, tr, x, y, w, h, mx, my, clicked);
                else renderDetailModal(ctx, tr, x, y, w, h, mx, my, clicked);
            }

            ctx.method_51452(); // flush dark overlay and modal elements
            ctx.method_51448().method_22909(); // pop pose
        }

        // Toast
        if (!toastMessage.isBlank() && System.currentTimeMillis() - toastTime < 3000) {
            // Isolate depth rendering for toast
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0, 0, 400); // Z = 400 translation puts the toast above modals

            // The toast sits 22 pixels above the bottom navigation, centered horizontally.
            renderToast(ctx, tr, x, y + h - bottomNavH - 22, w);

            ctx.method_51452(); // flush toast
            ctx.method_51448().method_22909();
        }
    }

    // Custom app icon texture for shiny hunt
    private static final class_2960 APP_ICON = class_2960.method_60655("velneza", "textures/phone/icons/shiny_hunt.png");

    /**
     * clicked is already false while any modal is open, so the "+" button cannot fire through a
     * modal.
     */
    private void renderHeader(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 0, 0xF80B1019);
        ctx.method_25294(x, y + h - 1, x + w, y + h, 0x4038BDF8);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // The whole 20x20 icon texture is drawn at 20x20 and centered vertically in the header.
        ctx.method_25290(APP_ICON, x + 8, y + (h - 20) / 2, 0f, 0f, 20, 20, 20, 20);

        String title;
        int titleColor = 0xFF38BDF8;
        // HOME falls to the default case, which uses a bold formatting code rather than a
        // localized string.
        switch (currentTab) {
            case FAVORITES -> { title = loc("Mes compteurs", "My Counters"); titleColor = 0xFFF59E0B; }
            case HISTORY   -> { title = loc("Historique", "History"); titleColor = 0xFF10B981; }
            default        -> { title = "§lShiny Hunt"; }
        }
        ctx.method_25303(tr, title, x + 32, y + 14, titleColor);

        // The create button exists only on the home tab with no modal open; it is not drawn at all
        // otherwise.
        if (currentTab == Tab.HOME && !createModalOpen && selectedHunt == null) {
            int btnSize = 22;
            int btnX = x + w - btnSize - 8;
            int btnY = y + (h - btnSize) / 2;
            boolean hovered = mx >= btnX && mx <= btnX + btnSize && my >= btnY && my <= btnY + btnSize;
            ModernRenderer.drawRoundedRectWithBorder(ctx, btnX, btnY, btnSize, btnSize, 6,
                    hovered ? 0xFF0284C7 : 0xFF14243A, hovered ? 0xFF38BDF8 : 0x4038BDF8, 1);
            ctx.method_25300(tr, "+", btnX + btnSize / 2, btnY + 6, 0xFFFFFFFF);
            // Opening the modal also resets its fields, so each new hunt starts with an empty
            // search and the shiny form.
            if (hovered && clicked) openCreateModal();
        }
    }

    /**
     * Draws two equal buttons that jump to the two tabs other than currentTab.
     */
    private void renderBottomNav(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 0, 0xF80B1019);
        ctx.method_25294(x, y, x + w, y + 1, 0xFF1C2D44);

        // Three 6-pixel gaps are kept (left, middle, right), e.g. w = 160 gives 71-pixel buttons
        // at x+6 and x+83, ending at x+154.
        int btnW = (w - 18) / 2;
        int btnH = 22;
        int btnY = y + (h - btnH) / 2;

        String label1, label2;
        Tab targetTab1, targetTab2;

        switch (currentTab) {
            case HOME -> {
                label1 = "⭐ " + loc("Favoris", "Favorites"); targetTab1 = Tab.FAVORITES;
                label2 = "📜 " + loc("Historique", "History"); targetTab2 = Tab.HISTORY;
            }
            case FAVORITES -> {
                label1 = "🎯 " + loc("Mes shasses", "My Hunts"); targetTab1 = Tab.HOME;
                label2 = "📜 " + loc("Historique", "History"); targetTab2 = Tab.HISTORY;
            }
            case HISTORY -> {
                label1 = "🎯 " + loc("Mes shasses", "My Hunts"); targetTab1 = Tab.HOME;
                label2 = "⭐ " + loc("Favoris", "Favorites"); targetTab2 = Tab.FAVORITES;
            }
            // Unreachable with the three enum values, but it keeps the labels definitely assigned
            // before use.
            default -> { return; }
        }

        int b1X = x + 6;
        boolean h1 = mx >= b1X && mx <= b1X + btnW && my >= btnY && my <= btnY + btnH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, b1X, btnY, btnW, btnH, 5,
                h1 ? 0xFF1E293B : 0xFF111827, h1 ? 0xFF38BDF8 : 0x30475569, 1);
        ctx.method_51448().method_22903();
        // The label is centered on the button by translating to its center and drawing at 0,0,
        // then scaled to 80%.
        ctx.method_51448().method_22904(b1X + btnW / 2.0, btnY + 7, 0);
        ctx.method_51448().method_22905(0.8f, 0.8f, 1f);
        ctx.method_25300(tr, label1, 0, 0, h1 ? 0xFFFFFFFF : 0xFFCBD5E1);
        ctx.method_51448().method_22909();
        // switchTab clears the scroll position, so the new page always opens at the top.
        if (h1 && clicked) switchTab(targetTab1);

        int b2X = b1X + btnW + 6;
        boolean h2 = mx >= b2X && mx <= b2X + btnW && my >= btnY && my <= btnY + btnH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, b2X, btnY, btnW, btnH, 5,
                h2 ? 0xFF1E293B : 0xFF111827, h2 ? 0xFF38BDF8 : 0x30475569, 1);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22904(b2X + btnW / 2.0, btnY + 7, 0);
        ctx.method_51448().method_22905(0.8f, 0.8f, 1f);
        ctx.method_25300(tr, label2, 0, 0, h2 ? 0xFFFFFFFF : 0xFFCBD5E1);
        ctx.method_51448().method_22909();
        if (h2 && clicked) switchTab(targetTab2);
    }

    /**
     * Lays hunt cards top to bottom with a stride of 80 pixels (74 card plus 6 gap) and derives
     * the scroll limit from the total height.
     */
    private void renderHomeTab(class_332 ctx, class_327 tr, int x, int startY, int w, int contentH,
                                PhoneState state, double mx, double my, boolean clicked) {
        List<PhoneState.ShinyHuntCounter> hunts = state.shinyHunt.activeHunts;
        // With no hunts the scroll limit is forced to 0 before returning, so a stale limit from a
        // longer list cannot scroll an empty page.
        if (hunts == null || hunts.isEmpty()) {
            ctx.method_25300(tr, loc("Aucune shasse en cours", "No active hunts"), x + w / 2, startY + 40, 0xFF94A3B8);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(x + w / 2.0, startY + 56, 0);
            ctx.method_51448().method_22905(0.8f, 0.8f, 1f);
            ctx.method_25300(tr, loc("Cliquez sur [+] pour créer", "Click [+] to create one"), 0, 0, 0xFF64748B);
            ctx.method_51448().method_22909();
            maxScroll = 0;
            return;
        }
        int currY = startY;
        int cardH = 74;
        int cardW = w - 14;
        int cardX = x + 7;

        for (int i = 0; i < hunts.size(); i++) {
            PhoneState.ShinyHuntCounter hunt = hunts.get(i);
            // startY already has the scroll subtracted, so this band works out to 2 pixels above
            // the content top; cards outside it plus a 16-pixel margin are skipped.
            int viewportTop = startY + (int) scrollOffset - 8;
            // Skipped cards are neither drawn nor clickable, but currY still advances so later
            // cards keep their positions.
            if (currY + cardH >= viewportTop && currY <= viewportTop + contentH + 16) {
                renderHuntCard(ctx, tr, cardX, currY, cardW, cardH, hunt, state, mx, my, clicked, false);
            }
            currY += cardH + 6;
        }
        int totalHeight = currY - startY;
        // The total includes the trailing gap, and 12 more pixels of slack are added, e.g. 3 hunts
        // give 240 - 168 + 12 = 84 for a 168-pixel content area.
        maxScroll = Math.max(0, totalHeight - contentH + 12);
    }

    /**
     * Shows the HUD switch card followed by the favorite hunts, resolved in the order their ids
     * appear in favoriteHuntIds.
     */
    private void renderFavoritesTab(class_332 ctx, class_327 tr, int x, int startY, int w, int contentH,
                                     PhoneState state, double mx, double my, boolean clicked) {
        // HUD Toggle Switch Card
        int toggleH = 32;
        // The switch card starts at the scrolled startY, so it scrolls away with the favorites
        // below it.
        int toggleY = startY;
        int toggleW = w - 14;
        int toggleX = x + 7;
        boolean hudOn = state.shinyHunt.hudEnabled;

        // The whole card, not only the pill, is the hit area for toggling the HUD.
        boolean switchHover = mx >= toggleX && mx <= toggleX + toggleW
                           && my >= toggleY && my <= toggleY + toggleH;
        int cardBg = hudOn ? 0xEB062015 : (switchHover ? 0xEB131F33 : 0xEB0B1424);
        int cardBorder = hudOn ? 0x7010B981 : (switchHover ? 0x5038BDF8 : 0x3038BDF8);

        ModernRenderer.drawRoundedRectWithBorder(ctx, toggleX, toggleY, toggleW, toggleH, 6,
                cardBg, cardBorder, 1);

        // Title
        ctx.method_25303(tr, "✦", toggleX + 8, toggleY + 7, hudOn ? 0xFF34D399 : 0xFF38BDF8);
        ctx.method_25303(tr, loc("HUD en jeu", "In-game HUD"), toggleX + 20, toggleY + 7, 0xFFF1F5F9);

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(toggleX + 20, toggleY + 18, 0f);
        ctx.method_51448().method_22905(0.68f, 0.68f, 1f);
        ctx.method_51433(tr,
                loc("Affiché au-dessus de la musique (bas gauche)", "Overlay above music player (bottom-left)"),
                0, 0, 0xFF94A3B8, false);
        ctx.method_51448().method_22909();

        // ON/OFF Pill
        int switchW = 32;
        int switchH = 16;
        int switchX = toggleX + toggleW - switchW - 8;
        int switchY = toggleY + (toggleH - switchH) / 2;

        int switchBg = hudOn ? 0xFF10B981 : (switchHover ? 0xFF475569 : 0xFF334155);
        ModernRenderer.drawRoundedRect(ctx, switchX, switchY, switchW, switchH, 8, switchBg);

        // The 14-pixel knob sits 2 pixels from the left edge when off and 2 pixels from the right
        // edge (32 - 14 - 2 = 16) when on.
        int knobX = hudOn ? switchX + switchW - 14 : switchX + 2;
        ModernRenderer.drawRoundedRect(ctx, knobX, switchY + 1, 14, 14, 7, 0xFFFFFFFF);

        // The flag is flipped on the shared state and saved right away; the toast reports the new
        // value.
        if (switchHover && clicked) {
            state.shinyHunt.hudEnabled = !state.shinyHunt.hudEnabled;
            PhoneDataManager.saveAsync();
            showToast(state.shinyHunt.hudEnabled
                    ? loc("HUD activé !", "HUD Enabled!")
                    : loc("HUD désactivé", "HUD Disabled"));
        }

        // Favorite cards begin 8 pixels below the 32-pixel switch card.
        int currY = toggleY + toggleH + 8;

        // Display Favorite Hunts (max 4)
        List<String> favIds = state.shinyHunt.favoriteHuntIds;
        // Only ids that match an active hunt become cards; ids of hunts that are gone or in
        // history are skipped without being removed here.
        List<PhoneState.ShinyHuntCounter> favs = new ArrayList<>();
        if (favIds != null) {
            for (String id : favIds) {
                for (PhoneState.ShinyHuntCounter h : state.shinyHunt.activeHunts) {
                    if (id.equals(h.id)) {
                        favs.add(h); break;
                    }
                }
            }
        }

        // The switch card is still drawn above this message, but the scroll limit is reset to 0.
        if (favs.isEmpty()) {
            ctx.method_25300(tr, loc("Aucun favori (max 4)", "No favorites (max 4)"), x + w / 2, currY + 30, 0xFF94A3B8);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(x + w / 2.0, currY + 46, 0);
            ctx.method_51448().method_22905(0.78f, 0.78f, 1f);
            ctx.method_25300(tr, loc("Cliquez sur l'étoile ★ d'une shasse", "Click the ★ star icon on any hunt"), 0, 0, 0xFF64748B);
            ctx.method_51448().method_22909();
            maxScroll = 0;
            return;
        }

        int cardH = 74;
        int cardW = w - 14;
        int cardX = x + 7;
        // Unlike the other tabs there is no culling here, as the add path keeps favorite ids to at
        // most four.
        for (PhoneState.ShinyHuntCounter hunt : favs) {
            renderHuntCard(ctx, tr, cardX, currY, cardW, cardH, hunt, state, mx, my, clicked, false);
            currY += cardH + 6;
        }

        int totalHeight = currY - startY;
        maxScroll = Math.max(0, totalHeight - contentH + 12);
    }

    /**
     * Uses the same layout and culling as the home tab but passes isHistory = true, which hides
     * the star and the delete button.
     */
    private void renderHistoryTab(class_332 ctx, class_327 tr, int x, int startY, int w, int contentH,
                                   PhoneState state, double mx, double my, boolean clicked) {
        List<PhoneState.ShinyHuntCounter> history = state.shinyHunt.historyHunts;
        if (history == null || history.isEmpty()) {
            ctx.method_25300(tr, loc("Historique vide", "History is empty"), x + w / 2, startY + 40, 0xFF94A3B8);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(x + w / 2.0, startY + 56, 0);
            ctx.method_51448().method_22905(0.78f, 0.78f, 1f);
            ctx.method_25300(tr, loc("Les chasses réussies figureront ici", "Completed hunts will appear here"), 0, 0, 0xFF64748B);
            ctx.method_51448().method_22909();
            maxScroll = 0;
            return;
        }
        int currY = startY;
        int cardH = 74;
        int cardW = w - 14;
        int cardX = x + 7;
        for (PhoneState.ShinyHuntCounter hunt : history) {
            int viewportTop = startY + (int) scrollOffset - 8;
            if (currY + cardH >= viewportTop && currY <= viewportTop + contentH + 16) {
                renderHuntCard(ctx, tr, cardX, currY, cardW, cardH, hunt, state, mx, my, clicked, true);
            }
            currY += cardH + 6;
        }
        int totalHeight = currY - startY;
        maxScroll = Math.max(0, totalHeight - contentH + 12);
    }

    /**
     * Draws one hunt card and handles its three click targets: the star toggles favorite, the
     * footer button removes the hunt, and the rest of the card opens the detail modal.
     */
    private void renderHuntCard(class_332 ctx, class_327 tr, int cx, int cy, int cw, int ch,
                                 PhoneState.ShinyHuntCounter hunt, PhoneState state,
                                 double mx, double my, boolean clicked, boolean isHistory) {
        boolean completed = hunt.completed;
        // Any targetForm other than "SHINY" in any letter case is drawn as radiant.
        boolean isShiny = "SHINY".equalsIgnoreCase(hunt.targetForm);
        boolean isFav = state.shinyHunt.favoriteHuntIds != null
                      && state.shinyHunt.favoriteHuntIds.contains(hunt.id);

        boolean hovered = mx >= cx && mx <= cx + cw && my >= cy && my <= cy + ch;

        int bg = completed ? 0xEE092A1A : (hovered ? 0xEE16233B : 0xEE0F172A);
        int border = completed ? 0xFF10B981 : (hovered ? 0xFF38BDF8 : 0x30475569);
        ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, cw, ch, 8, bg, border, 1);

        // Sprite
        int sprSize = 34;
        int sprX = cx + 6;
        int sprY = cy + 10;
        // The small "icon" sprite is tried first and the "front" sprite is the fallback; with
        // neither, a placeholder glyph is drawn.
        DsBattleSpriteRepository.SpriteInfo sprite = DsBattleSpriteRepository.find(hunt.species, "icon", isShiny);
        if (sprite == null) sprite = DsBattleSpriteRepository.find(hunt.species, "front", isShiny);

        if (sprite != null) {
            // Frames advance every 150 ms and wrap at totalFrames, with max(1, ...) preventing a
            // modulo by zero when the count is 0.
            int frame = (int) ((System.currentTimeMillis() / 150L) % Math.max(1, sprite.totalFrames()));
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Frames are square and laid out side by side, so the source u is frame * height; e.g.
            // 4 frames of 32 pixels give a 128-wide sheet, and frame 3 starts at u = 96.
            ctx.method_25293(sprite.id(), sprX, sprY, sprSize, sprSize, frame * sprite.height(), 0f,
                    sprite.height(), sprite.height(), sprite.width(), sprite.height());
        } else {
            ModernRenderer.drawRoundedRect(ctx, sprX, sprY, sprSize, sprSize, 6, 0xFF1E293B);
            ctx.method_25300(tr, isShiny ? "★" : "✦", sprX + sprSize / 2, sprY + 12, isShiny ? 0xFFF59E0B : 0xFF38BDF8);
        }

        // Favorite interactive star button inline on the card
        int starSize = 16;
        // Top-right 16-pixel square of the card.
        int starX = cx + cw - starSize - 6;
        int starY = cy + 6;
        // Computed even on history cards, where no star is drawn, so a click in that corner never
        // opens the detail modal there either.
        boolean starHover = mx >= starX && mx <= starX + starSize && my >= starY && my <= starY + starSize;
        if (!isHistory) {
            String starChar = isFav ? "★" : "☆";
            int starColor = isFav ? 0xFFFBBF24 : (starHover ? 0xFFFFFFFF : 0xFF64748B);
            ctx.method_25300(tr, starChar, starX + starSize / 2, starY + 3, starColor);

            // isFav implies favoriteHuntIds is non-null, so the remove branch can use it directly.
            if (starHover && clicked) {
                if (isFav) {
                    state.shinyHunt.favoriteHuntIds.remove(hunt.id);
                    PhoneDataManager.saveAsync();
                    showToast(loc("Retiré des favoris", "Removed from favorites"));
                } else {
                    // Before the four-favorite limit is checked, ids that match neither an active
                    // nor a history hunt are pruned so stale entries do not use up slots.
                    if (state.shinyHunt.favoriteHuntIds != null) {
                        state.shinyHunt.favoriteHuntIds.removeIf(id ->
                            (state.shinyHunt.activeHunts == null || state.shinyHunt.activeHunts.stream().noneMatch(h -> h.id.equals(id))) &&
                            (state.shinyHunt.historyHunts == null || state.shinyHunt.historyHunts.stream().noneMatch(h -> h.id.equals(id)))
                        );
                    }
                    // The limit counts ids left after pruning, which may include history hunts
                    // that the favorites tab does not show.
                    if (state.shinyHunt.favoriteHuntIds.size() >= 4) {
                        showToast(loc("Maximum 4 favoris !", "Maximum 4 favorites!"));
                    } else {
                        state.shinyHunt.favoriteHuntIds.add(hunt.id);
                        PhoneDataManager.saveAsync();
                        showToast(loc("Ajouté aux favoris (★)", "Added to favorites (★)"));
                    }
                }
                // Prevent passing clicking to modal opening
                return;
            }
        }

        // Species name and target form badge
        String name = DsBattleSpriteRepository.speciesName(hunt.species);
        // Text starts 8 pixels right of the 34-pixel sprite.
        int textX = sprX + sprSize + 8;
        ctx.method_25303(tr, "§l" + name, textX, cy + 6, 0xFFFFFFFF);

        String badge = isShiny ? "★ SHINY" : "✦ RADIANT";
        int badgeColor = isShiny ? 0xFFF59E0B : 0xFFA78BFA;
        // The backing plate is 75% of the full-size text width plus padding, to roughly fit the
        // badge drawn at 0.7 scale.
        int badgeW = tr.method_1727(badge) + 6;
        ModernRenderer.drawRoundedRect(ctx, textX, cy + 18, (int) (badgeW * 0.75f), 11, 3, 0x60000000);

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(textX + 2, cy + 20, 0f);
        ctx.method_51448().method_22905(0.7f, 0.7f, 1f);
        ctx.method_51433(tr, badge, 0, 0, badgeColor, false);
        ctx.method_51448().method_22909();

        // Right Side Counter Value
        int countX = cx + cw - 28;
        int countY = cy + 22;
        // Right-aligned at 28 pixels in from the card's right edge.
        String countStr = String.valueOf(hunt.count);
        int countColor = completed ? 0xFF10B981 : 0xFF38BDF8;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(countX, countY, 0f);
        
        // Shrink long counters so they fit on the card
        float countScale = countStr.length() > 4 ? 0.95f : 1.15f;
        ctx.method_51448().method_22905(countScale, countScale, 1f);
        // Drawing at minus the text width inside the translated and scaled matrix makes the number
        // end exactly at countX whatever its scale.
        ctx.method_51433(tr, "§l" + countStr, -tr.method_1727("§l" + countStr), 0, countColor, false);
        ctx.method_51448().method_22909();

        // Time & Statistics Row
        String timeStr = "⏱ " + ShinyHuntManager.formatPlayTime(hunt.playTimeSeconds);
        String probStr = "⚅ " + ShinyHuntManager.formatProbability(hunt.count, hunt.baseRate);
        String crossStr = "★ " + hunt.shiniesEncountered + "  ✦ " + hunt.radiantsEncountered;

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(textX, cy + 34, 0f);
        float statScale = 0.68f;
        ctx.method_51448().method_22905(statScale, statScale, 1f);
        // At 0.68 scale the second line at y = 11 lands about 7.5 screen pixels below the first.
        ctx.method_51433(tr, timeStr + "  " + probStr, 0, 0, 0xFF94A3B8, false);
        ctx.method_51433(tr, crossStr, 0, 11, 0xFFCBD5E1, false);
        ctx.method_51448().method_22909();

        // Footer button (Delete / Remove if completed)
        if (!isHistory) {
            // Completed hunts offer a green "remove from home" button, running hunts a red delete
            // button.
            String actLabel = completed ? loc("Retirer de l'accueil", "Remove from home") : loc("Supprimer", "Delete");
            // The button width follows the label drawn at 0.72 scale plus 8 pixels of padding.
            int actW = (int) (tr.method_1727(actLabel) * 0.72f) + 8;
            int actH = 14;
            int actX = cx + cw - actW - 6;
            int actY = cy + ch - actH - 5;
            boolean actHover = mx >= actX && mx <= actX + actW && my >= actY && my <= actY + actH;

            int actBg = completed ? (actHover ? 0xFF15803D : 0xFF166534) : (actHover ? 0xFFDC2626 : 0xFF991B1B);
            ModernRenderer.drawRoundedRect(ctx, actX, actY, actW, actH, 4, actBg);

            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(actX + actW / 2.0, actY + 3, 0);
            ctx.method_51448().method_22905(0.72f, 0.72f, 1f);
            ctx.method_25300(tr, actLabel, 0, 0, 0xFFFFFFFF);
            ctx.method_51448().method_22909();

            // Both branches remove the hunt from activeHunts and its id from favoriteHuntIds and
            // save; only the toast text differs.
            if (actHover && clicked) {
                if (completed) {
                    state.shinyHunt.activeHunts.remove(hunt);
                    if (state.shinyHunt.favoriteHuntIds != null) {
                        state.shinyHunt.favoriteHuntIds.remove(hunt.id);
                    }
                    PhoneDataManager.saveAsync();
                    showToast(loc("Retiré de l'accueil (archivé)", "Archived to history"));
                } else {
                    state.shinyHunt.activeHunts.remove(hunt);
                    if (state.shinyHunt.favoriteHuntIds != null) {
                        state.shinyHunt.favoriteHuntIds.remove(hunt.id);
                    }
                    PhoneDataManager.saveAsync();
                    showToast(loc("Shasse supprimée", "Hunt deleted"));
                }
                // Stops here so the click that removed the hunt does not also select it in the
                // card-click check below.
                return;
            }
        } else {
            // Completed stamp in History
            String compLabel = "✔ " + loc("Objectif atteint", "Goal Reached");
            // Same size and placement as the footer button on active cards, but it has no hover or
            // click handling.
            int compW = (int) (tr.method_1727(compLabel) * 0.72f) + 8;
            int compX = cx + cw - compW - 6;
            int compY = cy + ch - 19;
            ModernRenderer.drawRoundedRect(ctx, compX, compY, compW, 14, 4, 0xFF065F46);

            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(compX + compW / 2.0, compY + 3, 0);
            ctx.method_51448().method_22905(0.72f, 0.72f, 1f);
            ctx.method_25300(tr, compLabel, 0, 0, 0xFF34D399);
            ctx.method_51448().method_22909();
        }

        // Interactive click detection on card background (not the star or footer elements)
        if (hovered && clicked && !starHover) {
            // Opens the detail view rather than the log view, even if the log view was last shown
            // for another hunt.
            selectedHunt = hunt;
            viewingEncounterLogs = false;
        }
    }

    /**
     * Full-screen detail view of selectedHunt; expects selectedHunt to be non-null on entry, as
     * render guarantees.
     */
    private void renderDetailModal(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                                    double mx, double my, boolean clicked) {
        // The translucent fill darkens everything behind the modal, which render has already
        // pushed forward in depth.
        ctx.method_25294(x, y, x + w, y + h, 0xD0000000);

        int modalW = w - 16;
        int modalH = h - 36;
        int modalX = x + 8;
        int modalY = y + 18;

        ModernRenderer.drawGlassRect(ctx, modalX, modalY, modalW, modalH, 10, 0xF80B1323);
        ModernRenderer.drawRoundedRectWithBorder(ctx, modalX, modalY, modalW, modalH, 10, 0, 0x6038BDF8, 1);

        // Close X
        int closeSize = 18;
        int closeX = modalX + modalW - closeSize - 8;
        int closeY = modalY + 8;
        boolean closeHover = mx >= closeX && mx <= closeX + closeSize && my >= closeY && my <= closeY + closeSize;
        ModernRenderer.drawRoundedRect(ctx, closeX, closeY, closeSize, closeSize, 4, closeHover ? 0xFFDC2626 : 0xFF1E293B);
        ctx.method_25300(tr, "✕", closeX + closeSize / 2, closeY + 4, 0xFFFFFFFF);
        // Returns right after clearing selectedHunt because every line below reads its fields.
        if (closeHover && clicked) {
            selectedHunt = null;
            return;
        }

        // Sprite
        boolean isShiny = "SHINY".equalsIgnoreCase(selectedHunt.targetForm);
        // Only the "front" sprite is tried here; if it is missing, no sprite or placeholder is
        // drawn.
        DsBattleSpriteRepository.SpriteInfo sprite = DsBattleSpriteRepository.find(selectedHunt.species, "front", isShiny);
        int sprSize = 48;
        int sprX = modalX + (modalW - sprSize) / 2;
        int sprY = modalY + 20;
        if (sprite != null) {
            int frame = (int) ((System.currentTimeMillis() / 150L) % Math.max(1, sprite.totalFrames()));
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            ctx.method_25293(sprite.id(), sprX, sprY, sprSize, sprSize, frame * sprite.height(), 0f,
                    sprite.height(), sprite.height(), sprite.width(), sprite.height());
        }

        // Name & Form badge
        String name = DsBattleSpriteRepository.speciesName(selectedHunt.species);
        ctx.method_25300(tr, "§l" + name, modalX + modalW / 2, sprY + sprSize + 6, 0xFFFFFFFF);

        String badge = isShiny ? "★ SHINY" : "✦ RADIANT";
        int badgeColor = isShiny ? 0xFFF59E0B : 0xFFA78BFA;
        ctx.method_25300(tr, badge, modalX + modalW / 2, sprY + sprSize + 18, badgeColor);

        // Completed status text
        String statusText = selectedHunt.completed ? "✔ " + loc("OBJECTIF ATTEINT", "GOAL REACHED") : loc("EN COURS", "IN PROGRESS");
        int statusColor = selectedHunt.completed ? 0xFF10B981 : 0xFF38BDF8;
        ctx.method_25300(tr, "§l" + statusText, modalX + modalW / 2, sprY + sprSize + 32, statusColor);

        // Stats Card list
        int statBoxY = sprY + sprSize + 48;
        int statBoxW = modalW - 16;
        int statBoxX = modalX + 8;

        // Five 18-pixel rows stacked every 20 pixels.
        renderStatRow(ctx, tr, statBoxX, statBoxY, statBoxW, loc("Compteur de captures", "Capture count"), "#" + selectedHunt.count, 0xFF38BDF8);
        renderStatRow(ctx, tr, statBoxX, statBoxY + 20, statBoxW, loc("Temps de jeu actif", "Active playtime"), ShinyHuntManager.formatPlayTime(selectedHunt.playTimeSeconds), 0xFFCBD5E1);
        renderStatRow(ctx, tr, statBoxX, statBoxY + 40, statBoxW, loc("Chances cumulées", "Cumulative chances"), ShinyHuntManager.formatProbability(selectedHunt.count, selectedHunt.baseRate), 0xFFFBBF24);
        renderStatRow(ctx, tr, statBoxX, statBoxY + 60, statBoxW, loc("Shinies croisés", "Shinies encountered"), "★ " + selectedHunt.shiniesEncountered, 0xFFF59E0B);
        renderStatRow(ctx, tr, statBoxX, statBoxY + 80, statBoxW, loc("Radiants croisés", "Radiants encountered"), "✦ " + selectedHunt.radiantsEncountered, 0xFFA78BFA);

        // Bottom Buttons: Encounter Logs
        int btnW = modalW - 16;
        int btnH = 26;
        int btnX = modalX + 8;
        // Anchored to the modal's bottom edge rather than below the stats, so on a short screen it
        // can overlap the last rows.
        int btnY = modalY + modalH - btnH - 10;
        boolean btnHover = mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, btnX, btnY, btnW, btnH, 6,
                btnHover ? 0xFF0284C7 : 0xFF14243A, btnHover ? 0xFF38BDF8 : 0x8038BDF8, 1);

        // A null log list counts as zero entries.
        int logCount = selectedHunt.encounterLogs != null ? selectedHunt.encounterLogs.size() : 0;
        String btnLabel = "📜 " + loc("Voir les Shinies/Radiants croisés (" + logCount + ")", "View Crossed Shinies/Radiants (" + logCount + ")");
        
        // Auto-scale-down to fit box if text is longer than box width
        int textW = tr.method_1727(btnLabel);
        int maxTextW = btnW - 12;
        // Shrinks long labels to fit the button and never enlarges short ones, e.g. a 200-pixel
        // label with 116 pixels free gets scale 0.58; max(1, ...) avoids dividing by zero.
        float scale = Math.min(1.0f, (float) maxTextW / Math.max(1, textW));

        ctx.method_51448().method_22903();
        // 8 * scale is the scaled line height, so the label stays vertically centered at any
        // scale.
        ctx.method_51448().method_22904(btnX + btnW / 2.0, btnY + (btnH - 8 * scale) / 2.0, 0);
        ctx.method_51448().method_22905(scale, scale, 1f);
        ctx.method_25300(tr, btnLabel, 0, 0, 0xFFFFFFFF);
        ctx.method_51448().method_22909();
        
        // The log list always opens at its top, both drawn and target offsets being reset
        // together.
        if (btnHover && clicked) {
            viewingEncounterLogs = true;
            modalScrollOffset = 0;
            targetModalScrollOffset = 0;
        }
    }

    /**
     * An 18-pixel row with the label on the left and the bold value right-aligned, both at 80%
     * scale.
     */
    private void renderStatRow(class_332 ctx, class_327 tr, int x, int y, int w, String label, String value, int valColor) {
        ModernRenderer.drawRoundedRect(ctx, x, y, w, 18, 4, 0xFF0B1728);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 6, y + 4, 0f);
        ctx.method_51448().method_22905(0.8f, 0.8f, 1f);
        ctx.method_51433(tr, label, 0, 0, 0xFF94A3B8, false);
        ctx.method_51448().method_22909();

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + w - 6, y + 4, 0f);
        ctx.method_51448().method_22905(0.8f, 0.8f, 1f);
        // Negative x of the text width makes the value end 6 pixels inside the right edge.
        ctx.method_51433(tr, "§l" + value, -tr.method_1727("§l" + value), 0, valColor, false);
        ctx.method_51448().method_22909();
    }

    /**
     * Lists the selected hunt's encounter log, newest entry first, in its own scissored and
     * separately scrolled area.
     */
    private void renderEncounterLogModal(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                                          double mx, double my, boolean clicked) {
        ctx.method_25294(x, y, x + w, y + h, 0xD0000000);

        int modalW = w - 16;
        int modalH = h - 36;
        int modalX = x + 8;
        int modalY = y + 18;

        ModernRenderer.drawGlassRect(ctx, modalX, modalY, modalW, modalH, 10, 0xF80B1323);
        ModernRenderer.drawRoundedRectWithBorder(ctx, modalX, modalY, modalW, modalH, 10, 0, 0x6038BDF8, 1);

        // Back arrow
        int backW = 20;
        int backH = 20;
        int backX = modalX + 8;
        int backY = modalY + 8;
        boolean backHover = mx >= backX && mx <= backX + backW && my >= backY && my <= backY + backH;
        ModernRenderer.drawRoundedRect(ctx, backX, backY, backW, backH, 4, backHover ? 0xFF0284C7 : 0xFF1E293B);
        ctx.method_25300(tr, "←", backX + backW / 2, backY + 5, 0xFFFFFFFF);
        // This return happens before the scissor is enabled, so no enable is left without its
        // matching disable.
        if (backHover && clicked) {
            viewingEncounterLogs = false;
            return;
        }

        ctx.method_25303(tr, "§l" + loc("Rencontres croisées", "Cross Encounters"), modalX + 34, modalY + 12, 0xFF38BDF8);

        // The header states which time zone the timestamps below are shown in.
        String tzLabel = DisplayTimeZone.selectedLabelWithCurrentOffset(en());
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(modalX + 34, modalY + 24, 0f);
        ctx.method_51448().method_22905(0.68f, 0.68f, 1f);
        ctx.method_51433(tr, "🕒 " + tzLabel, 0, 0, 0xFF94A3B8, false);
        ctx.method_51448().method_22909();

        ctx.method_25294(modalX + 8, modalY + 36, modalX + modalW - 8, modalY + 37, 0x3038BDF8);

        // Scrolling Log List
        int listY = modalY + 40;
        int listH = modalH - 46;
        // Everything from here to the disable call, including the empty message, is clipped to the
        // list area.
        ModernLeaguePhoneScreen.enableLocalScissor(ctx, modalX + 4, listY, modalW - 8, listH);

        // The empty branch resets maxModalScroll to 0 so a stale limit from another hunt does not
        // apply.
        List<PhoneState.EncounterLogEntry> logs = selectedHunt.encounterLogs;
        if (logs == null || logs.isEmpty()) {
            ctx.method_25300(tr, loc("Aucune rencontre enregistrée", "No encounters logged"), modalX + modalW / 2, listY + 30, 0xFF94A3B8);
            maxModalScroll = 0;
        } else {
            // Rows take 50 pixels each (46 plus a 4-pixel gap), and only rows overlapping the
            // visible list are drawn.
            int currY = listY - (int) modalScrollOffset;
            int rowH = 46;
            int rowW = modalW - 12;
            int rowX = modalX + 6;

            // Display latest encounters first (reversed)
            for (int i = logs.size() - 1; i >= 0; i--) {
                PhoneState.EncounterLogEntry entry = logs.get(i);
                if (currY + rowH >= listY && currY <= listY + listH) {
                    renderEncounterRow(ctx, tr, rowX, currY, rowW, rowH, entry);
                }
                currY += rowH + 4;
            }

            // Adding the scroll back makes the total independent of the current offset, e.g. 5
            // rows give 250, which for a 168-pixel list allows 82 pixels of scroll.
            int totalH = (currY - listY) + (int) modalScrollOffset;
            maxModalScroll = Math.max(0, totalH - listH);
        }

        ModernLeaguePhoneScreen.disableScissorSafe(ctx);
    }

    /**
     * Draws one log row: a green highlight when the encounter matched the hunt's target, otherwise
     * a border colored by shiny or radiant.
     */
    private void renderEncounterRow(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                                     PhoneState.EncounterLogEntry entry) {
        boolean isShiny = entry.isShiny;
        boolean isTarget = entry.isTarget;

        int bg = isTarget ? 0xEE092A1A : 0xEE111E30;
        // Target entries always use the green border, whatever their form.
        int border = isTarget ? 0xFF10B981 : (isShiny ? 0x80F59E0B : 0x80A78BFA);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, bg, border, 1);

        // Sprite
        int sprSize = 26;
        int sprX = x + 6;
        int sprY = y + (h - sprSize) / 2;
        // Same icon-then-front fallback as the hunt cards, but no placeholder if both are missing.
        DsBattleSpriteRepository.SpriteInfo sprite = DsBattleSpriteRepository.find(entry.species, "icon", isShiny);
        if (sprite == null) sprite = DsBattleSpriteRepository.find(entry.species, "front", isShiny);

        if (sprite != null) {
            int frame = (int) ((System.currentTimeMillis() / 150L) % Math.max(1, sprite.totalFrames()));
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            ctx.method_25293(sprite.id(), sprX, sprY, sprSize, sprSize, frame * sprite.height(), 0f,
                    sprite.height(), sprite.height(), sprite.width(), sprite.height());
        }

        // Species info
        int textX = sprX + sprSize + 6;
        String name = DsBattleSpriteRepository.speciesName(entry.species);
        String formBadge = isShiny ? "★ SHINY" : "✦ RADIANT";
        int badgeCol = isShiny ? 0xFFF59E0B : 0xFFA78BFA;
        ctx.method_25303(tr, "§l" + name, textX, y + 5, 0xFFFFFFFF);

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(textX, y + 17, 0f);
        ctx.method_51448().method_22905(0.7f, 0.7f, 1f);
        ctx.method_51433(tr, formBadge, 0, 0, badgeCol, false);

        String tag = isTarget ? "✔ " + loc("OBJECTIF CIBLE", "TARGET GOAL") : loc("PHASE HORS-OBJECTIF", "OFF-TARGET PHASE");
        int tagCol = isTarget ? 0xFF10B981 : 0xFFCBD5E1;
        // Drawn in the same 0.7-scaled matrix as the badge, starting 2 units after the badge's
        // unscaled width, so the tag follows it on the same line.
        ctx.method_51433(tr, " • " + tag + " (#" + entry.countAtEncounter + ")", tr.method_1727(formBadge) + 2, 0, tagCol, false);
        ctx.method_51448().method_22909();

        // Timestamp row
        String dateStr = DisplayTimeZone.format(entry.timestampMs,
                en() ? "MM/dd/yyyy HH:mm:ss" : "dd/MM/yyyy HH:mm:ss", en());
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(textX, y + 29, 0f);
        ctx.method_51448().method_22905(0.68f, 0.68f, 1f);
        // The timestamp uses month-first order in English and day-first in French, both with a
        // 24-hour clock.
        ctx.method_51433(tr, "🕒 " + dateStr, 0, 0, 0xFF94A3B8, false);
        ctx.method_51448().method_22909();
    }

    /**
     * Hunt-creation form: species search with a dropdown, optional sprite preview, target form
     * choice, odds summary, and Cancel/Create; clicks are resolved before drawing so state changes
     * show in the same frame.
     */
    private void renderCreateModal(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                                    double mx, double my, boolean clicked) {
        // The darkening layer covers the whole phone area behind the form.
        ctx.method_25294(x, y, x + w, y + h, 0xD0000000);

        int modalW = w - 16;
        int modalH = h - 36;
        int modalX = x + 8;
        int modalY = y + 18;

        ModernRenderer.drawGlassRect(ctx, modalX, modalY, modalW, modalH, 10, 0xF80B1323);
        ModernRenderer.drawRoundedRectWithBorder(ctx, modalX, modalY, modalW, modalH, 10, 0, 0x6038BDF8, 1);

        ctx.method_25300(tr, "§l" + loc("Nouvelle Shasse", "New Hunt"), modalX + modalW / 2, modalY + 12, 0xFF38BDF8);

        // Species search field
        int searchY = modalY + 28;
        int searchW = modalW - 16;
        int searchX = modalX + 8;
        int searchH = 22;
        boolean searchHover = mx >= searchX && mx <= searchX + searchW && my >= searchY && my <= searchY + searchH;

        // The dropdown shows only while typing into the search field with no species picked and at
        // least one match.
        boolean showSuggestions = createSearchFocused && !createSearchText.isBlank()
                               && selectedSpecies.isBlank() && !speciesSuggestions.isEmpty();
        // At most five of the up to ten stored matches are shown.
        int sugCount = showSuggestions ? Math.min(5, speciesSuggestions.size()) : 0;
        int sugItemH = 16;
        // Each row is 16 pixels with 2 pixels of padding at the top and bottom, e.g. 5 matches
        // give an 84-pixel box.
        int sugH = sugCount * sugItemH + 4;
        int sugY = searchY + searchH + 2;

        // Computed up front because the dropdown covers the form buttons; those buttons ignore
        // hover while the mouse is inside it.
        boolean inSugBox = showSuggestions && mx >= searchX && mx <= searchX + searchW && my >= sugY && my <= sugY + sugH;

        // Close button X on active selected pokemon tag
        int clearSize = 14;
        int clearX = searchX + searchW - clearSize - 4;
        int clearY = searchY + (searchH - clearSize) / 2;
        // The clear button is only live once a species is picked.
        boolean clearHover = !selectedSpecies.isBlank() && mx >= clearX && mx <= clearX + clearSize && my >= clearY && my <= clearY + clearSize;

        // Priority order for a click: clear button, then a dropdown row, then the search field,
        // then anywhere else, which removes focus.
        if (clicked) {
            if (clearHover) {
                selectedSpecies = "";
                createSearchText = "";
                createSearchFocused = true;
                updateSpeciesSuggestions();
            } else if (inSugBox) {
                // The row index comes from the distance below the top padding, e.g. sugY = 100 and
                // my = 120 give (120 - 102) / 16 = 1, the second row.
                int idx = (int) ((my - (sugY + 2)) / sugItemH);
                if (idx >= 0 && idx < sugCount) {
                    selectedSpecies = speciesSuggestions.get(idx);
                    createSearchText = "";
                    createSearchFocused = false;
                }
            } else if (searchHover) {
                // Clicking the field with a species already picked discards that choice and
                // reopens typing.
                createSearchFocused = true;
                if (!selectedSpecies.isBlank()) {
                    selectedSpecies = "";
                    createSearchText = "";
                    updateSpeciesSuggestions();
                }
            } else {
                // Any click outside the field and dropdown, including on the form or footer
                // buttons, drops the focus.
                createSearchFocused = false;
            }
        }

        ModernRenderer.drawRoundedRectWithBorder(ctx, searchX, searchY, searchW, searchH, 5,
                createSearchFocused ? 0xFF0E1A2D : 0xFF0B1423,
                createSearchFocused ? 0xFF38BDF8 : 0x40475569, 1);

        // After a pick, the field shows the display name followed by the raw id in parentheses
        // instead of the typed text.
        String searchDisplay = selectedSpecies.isBlank() ? createSearchText :
                DsBattleSpriteRepository.speciesName(selectedSpecies) + " (" + selectedSpecies + ")";
        if (searchDisplay.isEmpty() && !createSearchFocused) {
            ctx.method_51433(tr, loc("Rechercher un Pokémon...", "Search a Pokémon..."), searchX + 6, searchY + 7, 0xFF64748B, false);
        } else {
            // The cursor underscore blinks, shown during every other 500 ms period while the field
            // has focus.
            ctx.method_51433(tr, searchDisplay + (createSearchFocused && System.currentTimeMillis() / 500L % 2 == 0 ? "_" : ""),
                    searchX + 6, searchY + 7, 0xFFFFFFFF, false);
        }
        if (!selectedSpecies.isBlank()) {
            ModernRenderer.drawRoundedRect(ctx, clearX, clearY, clearSize, clearSize, 3, clearHover ? 0xFFDC2626 : 0xFF1E293B);
            ctx.method_25300(tr, "✕", clearX + clearSize / 2, clearY + 3, 0xFFFFFFFF);
        }

        // Preview Pokemon sprite if specie is selected
        int nextFormY = searchY + searchH + 8;
        // The preview pushes the form picker and everything under it down by 42 pixels (36 plus
        // 6).
        if (!selectedSpecies.isBlank()) {
            int sprSize = 36;
            int sprX = modalX + (modalW - sprSize) / 2;
            int sprY = nextFormY;
            // The preview uses the shiny sprite only when the shiny form is picked.
            DsBattleSpriteRepository.SpriteInfo sprite = DsBattleSpriteRepository.find(selectedSpecies, "front", "SHINY".equalsIgnoreCase(createTargetForm));
            if (sprite != null) {
                int frame = (int) ((System.currentTimeMillis() / 150L) % Math.max(1, sprite.totalFrames()));
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                ctx.method_25293(sprite.id(), sprX, sprY, sprSize, sprSize, frame * sprite.height(), 0f,
                        sprite.height(), sprite.height(), sprite.width(), sprite.height());
            }
            nextFormY += sprSize + 6;
        }

        // Target Form picker
        ctx.method_25303(tr, loc("Forme ciblée :", "Target Form:"), modalX + 10, nextFormY, 0xFF94A3B8);
        int formBtnW = (modalW - 22) / 2;
        int formBtnH = 22;
        int formBtnY = nextFormY + 12;

        boolean shinySel = "SHINY".equalsIgnoreCase(createTargetForm);
        int btn1X = modalX + 8;
        // The SHINY button ignores hover while the mouse is over the dropdown that overlaps it.
        boolean b1Hover = !inSugBox && mx >= btn1X && mx <= btn1X + formBtnW && my >= formBtnY && my <= formBtnY + formBtnH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, btn1X, formBtnY, formBtnW, formBtnH, 5,
                shinySel ? 0xFF854D0E : 0xFF111827, shinySel ? 0xFFF59E0B : 0x40475569, 1);
        ctx.method_25300(tr, "★ SHINY", btn1X + formBtnW / 2, formBtnY + 7, shinySel ? 0xFFFDE047 : 0xFF94A3B8);
        if (b1Hover && clicked) {
            createTargetForm = "SHINY";
            // 8192 is the shiny rate that the note below describes.
            createBaseRate = 8192;
        }

        boolean radSel = "RADIANT".equalsIgnoreCase(createTargetForm);
        int btn2X = btn1X + formBtnW + 6;
        boolean b2Hover = !inSugBox && mx >= btn2X && mx <= btn2X + formBtnW && my >= formBtnY && my <= formBtnY + formBtnH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, btn2X, formBtnY, formBtnW, formBtnH, 5,
                radSel ? 0xFF581C87 : 0xFF111827, radSel ? 0xFFA855F7 : 0x40475569, 1);
        ctx.method_25300(tr, "✦ RADIANT", btn2X + formBtnW / 2, formBtnY + 7, radSel ? 0xFFE9D5FF : 0xFF94A3B8);
        if (b2Hover && clicked) {
            createTargetForm = "RADIANT";
            // 245760 is 8192 × 30, matching the note's rule of 1 shiny in 30 being radiant.
            createBaseRate = 245760;
        }

        // Base success rate summary
        int rateY = formBtnY + formBtnH + 10;
        int rateCardH = 26;
        int rateCardW = modalW - 16;
        int rateCardX = modalX + 8;
        ModernRenderer.drawGlassRect(ctx, rateCardX, rateY, rateCardW, rateCardH, 5, 0xF00B1728);
        ModernRenderer.drawRoundedRectWithBorder(ctx, rateCardX, rateY, rateCardW, rateCardH, 5, 0, 0x5038BDF8, 1);

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(rateCardX + 8, rateY + 8, 0f);
        ctx.method_51448().method_22905(0.8f, 0.8f, 1f);
        ctx.method_51433(tr, "🎲 " + loc("Taux de base :", "Base Odds:"), 0, 0, 0xFF94A3B8, false);
        ctx.method_51448().method_22909();

        // The text is chosen from the picked form, not read from createBaseRate.
        String rateDisplay = radSel ? "1 / 245 760" : "1 / 8 192";
        int rateColor = radSel ? 0xFFA78BFA : 0xFFF59E0B;
        int valW = (int) (tr.method_1727("§l" + rateDisplay) * 0.82f);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(rateCardX + rateCardW - 8 - valW, rateY + 8, 0f);
        ctx.method_51448().method_22905(0.82f, 0.82f, 1f);
        ctx.method_51433(tr, "§l" + rateDisplay, 0, 0, rateColor, false);
        ctx.method_51448().method_22909();

        // Add explanation note about Radiant super-rate (1 in 30 shinies)
        String noteText = radSel
                ? loc("ℹ 1/8 192 × 1/30 (1 shiny sur 30 est radiant)", "ℹ 1/8,192 × 1/30 (1 in 30 shinies is radiant)")
                : loc("ℹ Taux officiel Cobblemon (1/8 192)", "ℹ Official Cobblemon rate (1/8,192)");
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(rateCardX + 4, rateY + rateCardH + 4, 0f);
        ctx.method_51448().method_22905(0.68f, 0.68f, 1f);
        ctx.method_51433(tr, noteText, 0, 0, 0xFF64748B, false);
        ctx.method_51448().method_22909();

        // Footer buttons
        int actBtnW = (modalW - 22) / 2;
        int actBtnH = 24;
        // The footer is pinned to the modal's bottom edge, 10 pixels up.
        int actBtnY = modalY + modalH - actBtnH - 10;

        int cBtnX = modalX + 8;
        boolean cHover = mx >= cBtnX && mx <= cBtnX + actBtnW && my >= actBtnY && my <= actBtnY + actBtnH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, cBtnX, actBtnY, actBtnW, actBtnH, 5,
                cHover ? 0xFF334155 : 0xFF1E293B, 0x40475569, 1);
        ctx.method_25300(tr, loc("Annuler", "Cancel"), cBtnX + actBtnW / 2, actBtnY + 8, 0xFFCBD5E1);
        // Returns right away because closing clears the fields the rest of this method uses.
        if (cHover && clicked) {
            closeCreateModal();
            return;
        }

        int crBtnX = cBtnX + actBtnW + 6;
        // Create stays greyed out and ignores hover until a species is picked.
        boolean canCreate = !selectedSpecies.isBlank();
        boolean crHover = canCreate && mx >= crBtnX && mx <= crBtnX + actBtnW && my >= actBtnY && my <= actBtnY + actBtnH;
        int crBg = canCreate ? (crHover ? 0xFF15803D : 0xFF166534) : 0xFF1E293B;
        int crBorder = canCreate ? 0xFF10B981 : 0x20475569;
        int crText = canCreate ? 0xFFFFFFFF : 0xFF64748B;
        ModernRenderer.drawRoundedRectWithBorder(ctx, crBtnX, actBtnY, actBtnW, actBtnH, 5, crBg, crBorder, 1);
        ctx.method_25300(tr, loc("Créer", "Create"), crBtnX + actBtnW / 2, actBtnY + 8, crText);
        // On success executeCreateHunt also closes the modal; when the 64-hunt limit is hit it
        // only shows a toast and the modal stays open.
        if (crHover && clicked) {
            executeCreateHunt();
            return;
        }

        // Suggestions (rendered on top)
        if (showSuggestions) {
            // The dropdown is drawn last and pushed forward in depth so it covers the form buttons
            // it overlaps.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0, 0, 100f); // bring to higher z-layer over modal elements

            ModernRenderer.drawGlassRect(ctx, searchX, sugY, searchW, sugH, 4, 0xFA0F172A);
            ModernRenderer.drawRoundedRectWithBorder(ctx, searchX, sugY, searchW, sugH, 4, 0, 0xC038BDF8, 1);
            for (int i = 0; i < sugCount; i++) {
                String sp = speciesSuggestions.get(i);
                int itemTop = sugY + 2 + i * sugItemH;
                // The strict bottom bound stops two adjacent rows from both highlighting on their
                // shared edge.
                boolean sHover = mx >= searchX && mx <= searchX + searchW && my >= itemTop && my < itemTop + sugItemH;
                if (sHover) {
                    ModernRenderer.drawRoundedRect(ctx, searchX + 2, itemTop, searchW - 4, sugItemH, 2, 0xFF1E293B);
                }
                String spLabel = DsBattleSpriteRepository.speciesName(sp);
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(searchX + 6, itemTop + 4, 0f);
                ctx.method_51448().method_22905(0.82f, 0.82f, 1f);
                // The raw id is appended in a dark grey formatting code after the display name.
                ctx.method_51433(tr, spLabel + " §8(" + sp + ")", 0, 0, sHover ? 0xFF38BDF8 : 0xFFCBD5E1, false);
                ctx.method_51448().method_22909();
            }
            ctx.method_51448().method_22909();
        }
    }

    /**
     * The box is the message width plus 16 pixels, centered in the phone width, with the text
     * centered over it.
     */
    private void renderToast(class_332 ctx, class_327 tr, int x, int y, int w) {
        int tw = tr.method_1727(toastMessage) + 16;
        int tx = x + (w - tw) / 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, tx, y, tw, 20, 6, 0xEE0F172A, 0xFF38BDF8, 1);
        ctx.method_25300(tr, toastMessage, x + w / 2, y + 6, 0xFFFFFFFF);
    }

    /**
     * Restarts the 3-second display window and replaces any toast already showing.
     */
    private void showToast(String message) {
        this.toastMessage = message;
        this.toastTime = System.currentTimeMillis();
    }

    /**
     * Besides changing the tab, this resets both scroll values and closes every modal.
     */
    private void switchTab(Tab tab) {
        this.currentTab = tab;
        this.scrollOffset = 0f;
        this.targetScrollOffset = 0f;
        this.selectedHunt = null;
        this.viewingEncounterLogs = false;
        this.createModalOpen = false;
    }

    /**
     * Resets the whole form so nothing from a previous attempt carries over, then loads the first
     * matches for an empty query.
     */
    private void openCreateModal() {
        this.createModalOpen = true;
        this.createSearchText = "";
        this.selectedSpecies = "";
        // The search field starts focused, so typing can begin at once.
        this.createSearchFocused = true;
        this.createTargetForm = "SHINY";
        this.createBaseRate = 8192;
        updateSpeciesSuggestions();
    }

    /**
     * The target form and base rate are left as they are; openCreateModal resets them on the next
     * open.
     */
    private void closeCreateModal() {
        this.createModalOpen = false;
        this.createSearchText = "";
        this.selectedSpecies = "";
        this.createSearchFocused = false;
    }

    /**
     * Validates, enforces the 64-active-hunt limit, appends a fresh zeroed counter to activeHunts,
     * saves, and closes the form.
     */
    private void executeCreateHunt() {
        // This guard duplicates the Create button's enabled rule, which matters for the Enter-key
        // path in keyPressed.
        if (selectedSpecies.isBlank()) return;
        PhoneState state = PhoneDataManager.getState();
        if (state == null) return;
        if (state.shinyHunt == null) state.shinyHunt = new PhoneState.ShinyHuntData();
        if (state.shinyHunt.activeHunts == null) state.shinyHunt.activeHunts = new ArrayList<>();

        // At 64 or more the hunt is refused and the modal stays open so the user can cancel.
        if (state.shinyHunt.activeHunts.size() >= 64) {
            showToast(loc("Maximum 64 shasses actives", "Maximum 64 active hunts"));
            return;
        }

        PhoneState.ShinyHuntCounter newHunt = new PhoneState.ShinyHuntCounter();
        // The stored species goes through cleanSpecies, while the toast below formats the raw
        // picked id.
        newHunt.species = ShinyHuntManager.cleanSpecies(selectedSpecies);
        newHunt.targetForm = createTargetForm;
        newHunt.baseRate = createBaseRate;
        newHunt.createdAtMs = System.currentTimeMillis();
        newHunt.count = 0;
        newHunt.shiniesEncountered = 0;
        newHunt.radiantsEncountered = 0;
        newHunt.playTimeSeconds = 0L;
        newHunt.completed = false;

        state.shinyHunt.activeHunts.add(newHunt);
        PhoneDataManager.saveAsync();
        // Must run before closeCreateModal, which clears selectedSpecies and would leave the toast
        // with an empty name.
        showToast(loc("Shasse créée pour " + DsBattleSpriteRepository.speciesName(selectedSpecies) + " !",
                      "Hunt created for " + DsBattleSpriteRepository.speciesName(selectedSpecies) + "!"));
        closeCreateModal();
    }

    /**
     * Rebuilds the match list from the search text, keeping the first 10 species in the bridge's
     * order whose id or display name contains the query.
     */
    private void updateSpeciesSuggestions() {
        speciesSuggestions.clear();
        // The query is trimmed and lowercased with Locale.ROOT, so matching does not depend on the
        // system locale.
        String q = createSearchText.trim().toLowerCase(Locale.ROOT);
        List<String> all = PokeventCobblemonBridge.getAvailableSpeciesList();
        if (all == null) return;
        for (String sp : all) {
            String clean = sp.toLowerCase(Locale.ROOT);
            String localized = DsBattleSpriteRepository.speciesName(sp).toLowerCase(Locale.ROOT);
            // An empty query matches every species, giving the first 10 in list order.
            if (q.isEmpty() || clean.contains(q) || localized.contains(q)) {
                speciesSuggestions.add(sp);
                // Stops at 10 matches so a short query does not look up display names for the
                // whole species list.
                if (speciesSuggestions.size() >= 10) break;
            }
        }
    }

    /**
     * Returns true when the key was used; every key is swallowed while any modal is open so it
     * does not leak to the screen behind.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // ESC closes the form whether or not the search field has focus.
        if (createModalOpen) {
            if (keyCode == 256) { // ESC
                closeCreateModal();
                return true;
            }
            if (createSearchFocused) {
                if (keyCode == 259) { // Backspace
                    // Backspace first removes a picked species and only afterwards deletes typed
                    // characters, one per press.
                    if (!selectedSpecies.isBlank()) {
                        selectedSpecies = "";
                        updateSpeciesSuggestions();
                        return true;
                    } else if (!createSearchText.isEmpty()) {
                        createSearchText = createSearchText.substring(0, createSearchText.length() - 1);
                        updateSpeciesSuggestions();
                        return true;
                    }
                } else if (keyCode == 257) { // Enter
                    // Enter picks the first match even when the dropdown is hidden; a second Enter
                    // then creates the hunt.
                    if (!speciesSuggestions.isEmpty() && selectedSpecies.isBlank()) {
                        selectedSpecies = speciesSuggestions.get(0);
                        createSearchText = "";
                        createSearchFocused = false;
                        return true;
                    } else if (!selectedSpecies.isBlank()) {
                        // Enter creates only while the field still has focus, since picking a
                        // species through Enter or the dropdown removes focus.
                        executeCreateHunt();
                        return true;
                    }
                }
            }
            // Every other key is swallowed while the form is open.
            return true;
        }
        // In the detail or log modal, ESC goes back one level: log view to detail view, then
        // detail view to closed.
        if (selectedHunt != null) {
            if (keyCode == 256) { // ESC
                if (viewingEncounterLogs) viewingEncounterLogs = false;
                else selectedHunt = null;
                return true;
            }
            return true;
        }
        // With no modal open the key is left for the host to handle.
        return false;
    }

    /**
     * Typing goes into the search text only while the field has focus and no species is picked.
     */
    public boolean charTyped(char chr, int modifiers) {
        if (createModalOpen && createSearchFocused && selectedSpecies.isBlank()) {
            // Only letters, digits, '-', '_' and space are accepted; other characters are reported
            // as unhandled.
            if (Character.isLetterOrDigit(chr) || chr == '-' || chr == '_' || chr == ' ') {
                createSearchText += chr;
                updateSpeciesSuggestions();
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the host's requested offset, clamps it to the limit from the last drawn frame, and
     * sets it as the target that render eases toward.
     */
    public void setScrollOffset(float offset) {
        // Scrolling is blocked while the creation modal is open
        if (createModalOpen) return;

        // The log list scrolls on its own; the detail view alone ignores scrolling, and the page
        // behind it stays where it was.
        if (viewingEncounterLogs) {
            this.targetModalScrollOffset = class_3532.method_15363(offset, 0f, maxModalScroll);
        } else if (selectedHunt == null) {
            // The clamp bounds the request between 0 and maxScroll, e.g. a request of 120 with a
            // limit of 84 becomes 84.
            this.targetScrollOffset = class_3532.method_15363(offset, 0f, maxScroll);
        }
    }

    /**
     * Returns the target rather than the eased value, so wheel deltas added by the host build on
     * the destination and not on a mid-animation position.
     */
    public float getScrollOffset() {
        return viewingEncounterLogs ? targetModalScrollOffset : targetScrollOffset;
    }
}
