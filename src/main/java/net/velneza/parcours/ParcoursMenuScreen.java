/*
 * Shows a panel with two tabs: a list of courses loaded through BackendApi.listParcours, and a
 * global ranking read from LeaderboardCache under the key "parcours". fetchData fills allParcours,
 * filterParcours narrows it into displayedParcours using the search text and the enabled flag, and
 * renderCoursesTab draws cards from that list and returns the hovered card so the tooltip can be
 * drawn last. Clicks and scrolling recompute the same card, button and table geometry as the
 * render code, so a size constant changed in one place must be changed in all of them. Admin
 * features need both the constructor request and ClientAdminPermissions.canManageParcours().
 */
package net.velneza.parcours;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.leaderboard.LeaderboardCache;
import net.velneza.network.BackendSync;
import net.velneza.npc.NpcSkinLoader;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Main Parcours catalog - List mode.
 *
 * - Card: small square icon + name/description + short info lines
 * - Right: solid TELEPORT button + personal rank
 * - Admin: Warp + Edit buttons instead of full-width TP
 * - Tooltip on hover: complete details + top 3
 */
public final class ParcoursMenuScreen extends class_437 {

    // -- Palette -----------------------------------------------------------
    private static final int C_BG          = -234485486;
    private static final int C_BORDER      = 1345895928;
    private static final int C_ACCENT      = -13058568;
    private static final int C_CARD_BG     = -233826008;
    private static final int C_CARD_HOVER  = -15195336;
    private static final int C_CARD_BORDER = 809025016;
    private static final int C_TEXT_PRI    = -1;
    private static final int C_TEXT_SEC    = -7035976;
    private static final int C_TEXT_MUTED  = -10193781;
    private static final int C_GOLD        = -18384;
    private static final int C_SILVER      = -1906448;
    private static final int C_BRONZE      = -3309774;

    // -- State -------------------------------------------------------------
    private final class_437 parent;
    /**
     * Set once in the constructor. It reveals disabled courses, the New and NPC buttons, the
     * edit-mode toggle and the split Warp/Edit buttons on each card.
     */
    private final boolean adminMode;
    /**
     * Mirrors ParcoursEditMode.isActive(). It is re-read in the constructor, in method_25426 and
     * after each toggle, because only the current value decides the toggle button's label.
     */
    private boolean buildingMode;
    
    /**
     * Backend result with null entries and "pokekart" game modes removed. Only the fetchData
     * callback rewrites it, and it is the source for every re-filter.
     */
    private final List<JsonObject> allParcours = new ArrayList<>();
    /**
     * Rebuilt by filterParcours. Render, click and scroll code all index into this list, so card
     * index i sits at the same vertical offset in all three.
     */
    private final List<JsonObject> displayedParcours = new ArrayList<>();
    
    /**
     * fetchData sends a request only while both loading flags are false. A failed load leaves
     * coursesLoaded false, so the next method_25426 tries again.
     */
    private boolean coursesLoaded = false;
    private boolean coursesLoading = false;
    /**
     * Only 0 and 1 are handled. Any other value would make scrolling fall through to super and
     * would draw the leaderboard tab.
     */
    private int activeTab = 0; // 0: Courses, 1: Leaderboard

    /**
     * Pixel offsets, clamped to [0, max] on each render and scroll, and reset to 0 by switchTab.
     */
    private float scrollOffset = 0f;
    private float lbScrollOffset = 0f;
    /**
     * Blank means idle. Any other text replaces the footer count and the empty-list message.
     */
    private String status = "";

    private class_342 searchField;
    private LeagueButton editModeBtn;
    private LeagueButton tabCoursesBtn;
    private LeagueButton tabLeaderboardBtn;

    // -- Construction ------------------------------------------------------
    public ParcoursMenuScreen() { this(null, false); }
    public ParcoursMenuScreen(class_437 parent) { this(parent, false); }

    /**
     * The title text goes to super. The parent is kept for method_25419 so the panel can return to
     * the screen that opened it.
     */
    public ParcoursMenuScreen(class_437 parent, boolean requestAdminMode) {
        super(class_2561.method_43470("Parcours d'Onyx"));
        this.parent = parent;
        boolean hasAdminPerm = ClientAdminPermissions.canManageParcours();
        // A request for admin mode is dropped silently when the permission check fails, so callers
        // cannot force admin controls on.
        this.adminMode = requestAdminMode && hasAdminPerm;
        this.buildingMode = ParcoursEditMode.isActive();
    }

    public static void openDeferred() { openDeferred(null, false); }
    public static void openDeferred(class_437 parent) { openDeferred(parent, false); }
    /**
     * Waits 100 ms on CompletableFuture's delayed executor, then queues the construction through
     * client.execute rather than running it on the executor's own thread.
     */
    public static void openDeferred(class_437 parent, boolean requestAdminMode) {
        class_310 client = class_310.method_1551();
        // When method_1551 returns null, nothing is scheduled.
        if (client == null) return;
        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
                .execute(() -> client.execute(() -> client.method_1507(new ParcoursMenuScreen(parent, requestAdminMode))));
    }

    public boolean isAdminMode() { return adminMode; }

    // -- Safe JSON helpers -------------------------------------------------
    private static String optString(JsonObject obj, String key, String fallback) {
        // Each opt helper returns the fallback when the object is null, the key is missing, the
        // value is JSON null, or Gson's conversion throws. For example, {"difficulty":"hard"} read
        // with optInt gives the fallback 0 instead of an exception that would stop rendering.
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) return fallback;
        try { return obj.get(key).getAsString(); } catch (Exception e) { return fallback; }
    }
    private static int optInt(JsonObject obj, String key, int fallback) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) return fallback;
        try { return obj.get(key).getAsInt(); } catch (Exception e) { return fallback; }
    }
    private static long optLong(JsonObject obj, String key, long fallback) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) return fallback;
        try { return obj.get(key).getAsLong(); } catch (Exception e) { return fallback; }
    }
    private static double optDouble(JsonObject obj, String key, double fallback) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) return fallback;
        try { return obj.get(key).getAsDouble(); } catch (Exception e) { return fallback; }
    }
    private static boolean optBool(JsonObject obj, String key, boolean fallback) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) return fallback;
        try { return obj.get(key).getAsBoolean(); } catch (Exception e) { return fallback; }
    }

    private boolean en() { return LanguageUtil.isEnglish(); }
    /**
     * Returns the English text when LanguageUtil reports English; otherwise it returns the French
     * text.
     */
    private String tr(String fr, String english) { return en() ? english : fr; }

    // FR/EN labels follow the UI language setting.

    @Override
    public void method_25419() {
        // Goes back to the parent only when both the client and a parent are known. The
        // no-argument constructors pass a null parent and so take the super path.
        if (field_22787 != null && parent != null) field_22787.method_1507(parent);
        else super.method_25419();
    }

    /**
     * Outer panel rectangle, the footer row's top, and the inner content band where cards and the
     * table are clipped.
     */
    private record Layout(int x, int y, int w, int h, int footerY, int contentX, int contentY, int contentW, int contentH) {}

    private Layout layout() {
        // Width is clamped to 340..760 and then capped at the screen width minus 4, so on a screen
        // 300 wide the cap (296) beats the 340 floor. For a 400x300 screen: w=380, h=284, x=10,
        // y=8, footerY=264, contentY=76, contentH=182.
        int w = Math.max(340, Math.min(760, field_22789 - 20));
        int h = Math.max(260, Math.min(430, field_22790 - 16));
        w = Math.min(w, field_22789 - 4);
        h = Math.min(h, field_22790 - 4);
        int x = (field_22789 - w) / 2;
        int y = (field_22790 - h) / 2;
        // The footer row takes the bottom 28 px of the panel. The content band ends 6 px above it.
        int footerY = y + h - 28;
        int contentX = x + 14;
        int contentY = y + 68;
        int contentW = w - 28;
        int contentH = footerY - contentY - 6;
        return new Layout(x, y, w, h, footerY, contentX, contentY, contentW, contentH);
    }

    @Override
    protected void method_25426() {
        // Runs on first display and again on every switchTab, so each widget is rebuilt against
        // the current activeTab and adminMode.
        Layout l = layout();
        method_37067();
        
        method_37063(new LeagueButton(l.x + l.w - 28, l.y + 9, 20, 18, class_2561.method_43470("×"), b -> method_25419(), 1));
        
        // The search box grows with the spare width beyond 480 px, clamped to 90..160. A 760-wide
        // panel gives 160; a 380-wide panel gives 90.
        int searchW = Math.min(160, Math.max(90, l.w - 480));
        // A new search field replaces the old one on every rebuild, so the old text is copied
        // across to keep the filter after a tab switch.
        String previousSearch = searchField != null ? searchField.method_1882() : "";
        searchField = new class_342(this.field_22793, l.x + l.w - 34 - searchW, l.y + 9, searchW, 18, class_2561.method_43470("Search"));
        searchField.method_47404(class_2561.method_43470(tr("Rechercher...", "Search...")));
        if (!previousSearch.isEmpty()) searchField.method_1852(previousSearch);
        // Every edit re-runs filterParcours, so the list narrows while the user types.
        searchField.method_1863(query -> filterParcours());
        // The field is drawn explicitly in method_25394 and gets key and char events forwarded in
        // method_25404 and method_25400.
        method_25429(searchField);

        // --- Tabs ---
        int tabW = Math.min(130, (l.w - 30) / 4);
        // The last constructor argument is 0 for the active tab and 2 for the other one. This is
        // why switchTab rebuilds the widgets instead of only changing activeTab. Tab width is (w -
        // 30) / 4, capped at 130.
        tabCoursesBtn = method_37063(new LeagueButton(l.x + 14, l.y + 42, tabW, 20, class_2561.method_43470("🏁 " + tr("Parcours", "Courses")), b -> switchTab(0), activeTab == 0 ? 0 : 2));
        tabLeaderboardBtn = method_37063(new LeagueButton(l.x + 18 + tabW, l.y + 42, tabW + 34, 20, class_2561.method_43470("🏆 " + tr("Classement Général", "Global Rankings")), b -> switchTab(1), activeTab == 1 ? 0 : 2));

        // --- Admin Controls ---
        if (adminMode) {
            // Add course button
            method_37063(new LeagueButton(l.x + l.w - 14 - 100, l.y + 42, 100, 20, class_2561.method_43470("§a+ " + tr("Nouveau", "New")), b -> {
                // Opens AdminParcoursEditScreen with this screen as parent and null as its second
                // argument.
                if (field_22787 != null) field_22787.method_1507(new AdminParcoursEditScreen(this, null));
            }, 2));
            
            // NPC Manager button
            method_37063(new LeagueButton(l.x + l.w - 14 - 100 - 64, l.y + 42, 60, 20, class_2561.method_43470("🤖 NPC"), b -> {
                if (field_22787 != null) field_22787.method_1507(new AdminParcoursNpcListScreen(this, null));
            }, 2));
            
            // Re-read before building the label, because the edit mode may have changed while this
            // screen was not displayed.
            buildingMode = ParcoursEditMode.isActive();
            editModeBtn = method_37063(new LeagueButton(
                    l.x + 14, l.footerY, 150, 20,
                    class_2561.method_43470(buildingMode ? tr("Mode Édition : ON ✓", "Edit Mode: ON ✓") : tr("Mode Édition : OFF", "Edit Mode: OFF")),
                    b -> toggleEditMode(), 2
            ));
            editModeBtn.field_22764 = true;
        } else {
            // Cleared so a non-admin instance never holds a button left over from an earlier admin
            // rebuild.
            editModeBtn = null;
        }

        // Called on every rebuild. Course loading is guarded by the flags, but the leaderboard
        // refresh inside fetchData runs each time, tab switches included.
        fetchData();
    }

    private void switchTab(int tab) {
        // Both offsets are reset, so a new tab always starts at the top.
        this.activeTab = tab;
        this.scrollOffset = 0;
        this.lbScrollOffset = 0;
        method_25426();
    }

    private void toggleEditMode() {
        // Does nothing without admin mode, or when the client or field_1724 is null. The label is
        // refreshed only after the toggle has run.
        if (!adminMode) return;
        if (field_22787 != null && field_22787.field_1724 != null) {
            ParcoursEditMode.toggle(field_22787.field_1724);
            buildingMode = ParcoursEditMode.isActive();
            if (editModeBtn != null) {
                editModeBtn.method_25355(class_2561.method_43470(buildingMode ? tr("Mode Édition : ON ✓", "Edit Mode: ON ✓") : tr("Mode Édition : OFF", "Edit Mode: OFF")));
            }
        }
    }

    /**
     * Clearing coursesLoaded lets fetchData send a new request, unless a request is already in
     * flight, in which case coursesLoading blocks it.
     */
    public void refresh() {
        coursesLoaded = false;
        LeaderboardCache.forceRefresh("parcours");
        fetchData();
    }

    private void fetchData() {
        if (!coursesLoaded && !coursesLoading) {
            coursesLoading = true;
            status = tr("Chargement des parcours...", "Loading courses...");
            // The callback always clears allParcours first. A null list leaves it empty, sets the
            // error status and keeps coursesLoaded false. In both cases filterParcours runs at the
            // end, so displayedParcours follows the new data.
            BackendApi.listParcours(list -> {
                coursesLoading = false;
                allParcours.clear();
                if (list != null) {
                    for (JsonObject p : list) {
                        if (p == null) continue;
                        // Entries whose game_mode equals "pokekart" in any letter case are
                        // excluded from this catalog.
                        if ("pokekart".equalsIgnoreCase(optString(p, "game_mode", ""))) continue;
                        allParcours.add(p);
                    }
                    coursesLoaded = true;
                    status = "";
                } else {
                    status = tr("Impossible de charger les parcours.", "Unable to load courses.");
                }
                filterParcours();
            });
        }
        LeaderboardCache.forceRefresh("parcours");
    }

    private void filterParcours() {
        displayedParcours.clear();
        // The query is trimmed and lower-cased with Locale.ROOT, the same way the fields are
        // lower-cased below, so matching ignores case.
        String query = searchField != null ? searchField.method_1882().trim().toLowerCase(Locale.ROOT) : "";

        for (JsonObject p : allParcours) {
            if (p == null) continue;
            // A missing enabled flag counts as enabled. Non-admins skip disabled courses; admins
            // see them with a Hidden tag.
            boolean enabled = optBool(p, "enabled", true);
            if (!adminMode && !enabled) continue;

            String name = optString(p, "name", "").toLowerCase(Locale.ROOT);
            String display = optString(p, "display_name", "").toLowerCase(Locale.ROOT);
            String desc = optString(p, "description", "").toLowerCase(Locale.ROOT);

            // An empty query keeps every course. Otherwise a plain substring of any of the three
            // fields is enough: "lava" matches a display_name "Lava Run".
            boolean matchesSearch = query.isEmpty() || name.contains(query) || display.contains(query) || desc.contains(query);
            if (matchesSearch) displayedParcours.add(p);
        }
    }

    //  Rendering 

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Drawn first because the overridden method_25420 is empty, so the super render call
        // further down draws no backdrop over the panel.
        renderBackdropFirst(ctx, mouseX, mouseY, delta);

        Layout l = layout();
        LeagueUI.scrim(ctx, field_22789, field_22790);
        ctx.method_51452();

        ModernRenderer.drawRoundedRectWithBorder(ctx, l.x, l.y, l.w, l.h, 10, C_BG, C_BORDER, 1);
        ModernRenderer.drawVerticalGradient(ctx, l.x + 1, l.y + 1, l.w - 2, 38, 9, -15458506, -15854042);
        ctx.method_25294(l.x + 1, l.y + 39, l.x + l.w - 1, l.y + 40, 1077460472);

        String baseTitle = "✈ " + tr("PARCOURS D'ONYX", "ONYX COURSES");
        String title = adminMode ? baseTitle + " §8| §6⚙ " + tr("ÉDITION", "EDIT MODE") : baseTitle;
        ctx.method_25303(field_22793, title, l.x + 16, l.y + 9, C_TEXT_PRI);
        String subtitle = tr("Courses de rapidité • Classements mondiaux", "Speed races • Global rankings");
        ctx.method_51433(field_22793, subtitle, l.x + 16, l.y + 24, C_ACCENT, false);
        
        // The info button is placed just after the measured title. method_25402 repeats this exact
        // formula for hit-testing, so both must change together.
        int infoBtnX = l.x + 16 + (field_22793.method_1727(title)) + 8;
        int infoBtnY = l.y + 7;
        int infoBtnSize = 13;
        boolean infoHovered = mouseX >= infoBtnX && mouseX <= infoBtnX + infoBtnSize && mouseY >= infoBtnY && mouseY <= infoBtnY + infoBtnSize;
        ModernRenderer.drawRoundedRectWithBorder(ctx, infoBtnX, infoBtnY, infoBtnSize, infoBtnSize, 6, infoHovered ? 1614331384 : 540589560, infoHovered ? C_ACCENT : 1614331384, 1);
        ctx.method_25300(field_22793, "ℹ", infoBtnX + infoBtnSize / 2, infoBtnY + 3, infoHovered ? C_TEXT_PRI : -7092739);

        searchField.method_25394(ctx, mouseX, mouseY, delta);

        // The footer shows the count for the active tab: visible courses, or leaderboard entries
        // in the cache.
        if (status.isBlank()) {
            int lbCount = LeaderboardCache.get("parcours").size();
            String countText = activeTab == 0 
                ? displayedParcours.size() + " " + tr("parcours disponibles", "courses available") 
                : lbCount + " " + tr("dresseurs classés", "ranked trainers");
            ctx.method_25300(field_22793, countText, l.x + l.w / 2, l.footerY + 6, C_TEXT_SEC);
        } else {
            ctx.method_25300(field_22793, status, l.x + l.w / 2, l.footerY + 6, C_TEXT_SEC);
        }

        // Lists & Leaderboard
        JsonObject hoveredCard = null;
        // Only the courses tab reports a hovered card. The leaderboard tab has no tooltip.
        if (activeTab == 0) {
            hoveredCard = renderCoursesTab(ctx, mouseX, mouseY, delta, l);
        } else {
            renderLeaderboardTab(ctx, mouseX, mouseY, delta, l);
        }

        ctx.method_51452();
        // Registered widgets are drawn after the panel and the lists, so they appear on top of
        // them.
        super.method_25394(ctx, mouseX, mouseY, delta);

        // Tooltips come last so they overlay everything. The info button wins when both it and a
        // card are hovered.
        if (infoHovered) {
            renderInfoTooltip(ctx, mouseX, mouseY);
        } else if (hoveredCard != null) {
            renderCardTooltip(ctx, hoveredCard, mouseX, mouseY);
        }
    }

    private void renderBackdropFirst(class_332 ctx, int mouseX, int mouseY, float delta) {
        // With field_1687 present it calls method_57734 and method_52752. Otherwise it calls
        // super.method_25420 directly, which skips this class's empty override.
        if (field_22787 != null && field_22787.field_1687 != null) {
            this.method_57734(delta);
            this.method_52752(ctx);
        } else {
            super.method_25420(ctx, mouseX, mouseY, delta);
        }
        ctx.method_51452();
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Intentionally empty: renderBackdropFirst() draws the backdrop before the panel,
        // so super.render must not draw it again on top.
    }

    /**
     * Returns the card under the mouse, but only when no button on that card is hovered, so the
     * tooltip does not cover a button.
     */
    private JsonObject renderCoursesTab(class_332 ctx, int mx, int my, float delta, Layout l) {
        if (displayedParcours.isEmpty()) {
            String msg = !status.isBlank() ? status : tr("Aucun parcours trouvé.", "No courses found.");
            ctx.method_25300(field_22793, msg, l.x + l.w / 2, l.contentY + l.contentH / 2, C_TEXT_MUTED);
            return null;
        }

        int cardH = 64;
        int gap = 6;
        int cardW = l.contentW;
        // Total list height without a trailing gap. Five cards give 5*70-6=344; with contentH 182,
        // maxScroll is 162.
        int totalH = displayedParcours.size() * (cardH + gap) - gap;
        float maxScroll = Math.max(0, totalH - l.contentH);
        // Clamping here also covers a list that shrank after filtering while the view was scrolled
        // down.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));

        JsonObject hoveredCard = null;
        // Bounds the content band, paired with the method_44380 call after the loop.
        ctx.method_44379(l.contentX, l.contentY, l.contentX + l.contentW, l.contentY + l.contentH);

        for (int i = 0; i < displayedParcours.size(); i++) {
            JsonObject p = displayedParcours.get(i);
            if (p == null) continue;

            int cardX = l.contentX;
            // Card i sits at a fixed offset of i*70 minus the scroll, which is the same formula
            // the click handler uses.
            int cardY = l.contentY + i * (cardH + gap) - (int) scrollOffset;

            // Cards entirely above or below the band are skipped. Partly visible cards are still
            // drawn.
            if (cardY + cardH < l.contentY || cardY > l.contentY + l.contentH) continue;

            // The extra band check keeps a card that is half scrolled out from reacting to the
            // mouse over the header or footer.
            boolean cardHovered = mx >= cardX && mx <= cardX + cardW && my >= cardY && my <= cardY + cardH && my >= l.contentY && my <= l.contentY + l.contentH;
            
            int bgCol = cardHovered ? C_CARD_HOVER : C_CARD_BG;
            int borderCol = cardHovered ? C_ACCENT : C_CARD_BORDER;
            ModernRenderer.drawRoundedRectWithBorder(ctx, cardX, cardY, cardW, cardH, 6, bgCol, borderCol, 1);

            // Left: Card item image preview
            int boxX = cardX + 10;
            // The icon is placed 11 px inside the 38 px box, which centres a 16 px item.
            int boxY = cardY + 13;
            int boxSize = 38;
            ModernRenderer.drawRoundedRectWithBorder(ctx, boxX, boxY, boxSize, boxSize, 6, -16051939, C_BORDER, 1);

            String itemId = optString(p, "item_id", "minecraft:elytra");
            renderItemIcon(ctx, itemId, boxX + 11, boxY + 11);

            // Right: Personal ranking section & TP buttons
            int rightSectionW = adminMode ? 170 : 126;
            // In admin mode the right section is 170 px, which fits the 88 px Warp button, a 6 px
            // gap and the 76 px Edit button.
            int rightX = cardX + cardW - 12 - rightSectionW;

            // Middle: Course text details
            int textX = boxX + boxSize + 12;
            // Text keeps at least 80 px even on narrow panels, in which case it may run under the
            // right section.
            int maxTextW = Math.max(80, rightX - textX - 10);
            
            String name = optString(p, "name", "");
            String displayName = optString(p, "display_name", "");
            // Falls back to the internal name when display_name is blank.
            if (displayName.isBlank()) displayName = name;
            
            int difficulty = optInt(p, "difficulty", 0);
            boolean enabled = optBool(p, "enabled", true);
            
            StringBuilder starStr = new StringBuilder();
            // Difficulty 3 gives three filled stars and two empty ones. Values of 5 or more fill
            // all five; 0 or less fills none.
            for (int s = 1; s <= 5; s++) starStr.append(s <= difficulty ? "§e★" : "§8☆");

            String hiddenTag = (adminMode && !enabled) ? tr(" §c[Masqué]", " §c[Hidden]") : "";
            
            int starsW = field_22793.method_1727("  " + starStr.toString() + hiddenTag);
            // The title gets whatever width is left after the stars and the hidden tag, with a
            // floor of 20 px.
            String fitTitle = field_22793.method_27523("§f§l" + displayName, Math.max(20, maxTextW - starsW));
            ctx.method_25303(field_22793, fitTitle + "  " + starStr.toString() + hiddenTag, textX, cardY + 8, C_TEXT_PRI);

            // Description line (trimmed to width)
            String desc = optString(p, "description", "").trim();
            // A blank description is replaced by a grey placeholder, so the line never reads as
            // empty.
            String descText = !desc.isBlank() ? "§7" + desc : tr("§8Aucune description", "§8No description");
            ctx.method_51433(field_22793, field_22793.method_27523(descText, maxTextW), textX, cardY + 22, C_TEXT_SEC, false);

            // Info chips (rings, types, mobility)
            String chips = buildChipsString(p, maxTextW);
            // Rings, types and mobility chips are combined into one string that already fits
            // maxTextW, so it is not trimmed again.
            ctx.method_51433(field_22793, chips, textX, cardY + 36, C_TEXT_SEC, false);

            // Line: NPC / Start location & instance
            String locString = buildNpcLocationString(p);
            ctx.method_51433(field_22793, field_22793.method_27523(locString, maxTextW), textX, cardY + 50, C_TEXT_MUTED, false);

            // Right column: Personal Best rank & button
            String rankText = buildPersonalScoreText(p);
            // Placed at the top of the right column, above the buttons.
            ctx.method_25303(field_22793, rankText, rightX, cardY + 9, C_TEXT_PRI);

            int btnY = cardY + 31;
            int btnH = 22;
            // A blank warp name after trimming makes the button inert: it is drawn muted and
            // clicks on it are ignored.
            String warpName = optString(p, "warp_name", "").trim();
            boolean hasWarp = !warpName.isBlank();

            // Card Hover logic
            boolean buttonHovered = false;

            if (!adminMode) {
                // Solid TELEPORT button
                int btnW = rightSectionW;
                // A button counts as hovered only when its card is hovered, so the band check on
                // the card also applies to the button.
                boolean tpHovered = cardHovered && mx >= rightX && mx <= rightX + btnW && my >= btnY && my <= btnY + btnH;
                if (tpHovered) buttonHovered = true;

                int tpBg = hasWarp ? (tpHovered ? -16612153 : -1878883129) : (tpHovered ? 1077100885 : 624116053);
                int tpBorder = hasWarp ? (tpHovered ? C_ACCENT : 1610777799) : 808665429;
                ModernRenderer.drawRoundedRectWithBorder(ctx, rightX, btnY, btnW, btnH, 5, tpBg, tpBorder, 1);
                
                String tpLabel = hasWarp ? "⚡ " + tr("Téléportation", "Teleport") : "— " + tr("Aucun warp", "No warp");
                ctx.method_25300(field_22793, tpLabel, rightX + btnW / 2, btnY + 7, hasWarp ? C_TEXT_PRI : C_TEXT_MUTED);
            } else {
                // Dual buttons: Warp & Edit (fixed widths, non-overlapping)
                int warpW = 88;
                // Fixed widths keep Warp and Edit apart; they match the click handler's values.
                int editW = 76;
                int editX = rightX + warpW + 6;

                boolean warpHovered = cardHovered && mx >= rightX && mx <= rightX + warpW && my >= btnY && my <= btnY + btnH;
                boolean editHovered = cardHovered && mx >= editX && mx <= editX + editW && my >= btnY && my <= btnY + btnH;
                if (warpHovered || editHovered) buttonHovered = true;

                // Warp button
                int warpBg = hasWarp ? (warpHovered ? -16612153 : -1878883129) : 624116053;
                // Without a warp, the Warp button keeps the same muted style whether hovered or
                // not.
                int warpBorder = hasWarp ? (warpHovered ? C_ACCENT : 1610777799) : 808665429;
                ModernRenderer.drawRoundedRectWithBorder(ctx, rightX, btnY, warpW, btnH, 5, warpBg, warpBorder, 1);
                String warpLabel = hasWarp ? "⚡ " + tr("Warp", "Warp") : "— " + tr("Warp", "Warp");
                ctx.method_25300(field_22793, warpLabel, rightX + warpW / 2, btnY + 7, hasWarp ? C_TEXT_PRI : C_TEXT_MUTED);

                // Edit button
                int editBg = editHovered ? -1862951413 : 821403147;
                // Edit has its own colour set because it is always clickable, even when there is
                // no warp.
                int editBorder = editHovered ? -680437 : 1895144971;
                ModernRenderer.drawRoundedRectWithBorder(ctx, editX, btnY, editW, btnH, 5, editBg, editBorder, 1);
                ctx.method_25300(field_22793, "✎ " + tr("Éditer", "Edit"), editX + editW / 2, btnY + 7, editHovered ? -1 : -208051);
            }

            // Save hovered card for tooltips (if card hovered but button not hovered)
            if (cardHovered && !buttonHovered) {
                // At most one card passes the hover test, so this holds that card or stays null.
                hoveredCard = p;
            }
        }

        ctx.method_44380();

        if (maxScroll > 0) {
            // Thumb height is proportional to the visible fraction, with a minimum of 20 px. For
            // contentH 182 and totalH 344 it is 96 px. It travels over the remaining 86 px in
            // proportion to scrollOffset/maxScroll.
            int scrollbarH = Math.max(20, (int) ((l.contentH / (float) totalH) * l.contentH));
            int scrollbarY = l.contentY + (int) ((scrollOffset / maxScroll) * (l.contentH - scrollbarH));
            ctx.method_25294(l.contentX + l.contentW - 3, scrollbarY, l.contentX + l.contentW, scrollbarY + scrollbarH, -2143765000);
        }

        return hoveredCard;
    }

    /**
     * Builds the string describing course chips (rings, types, mobility).
     * Stops adding chips once the next one would exceed maxPixelW.
     */
    private String buildChipsString(JsonObject p, int maxPixelW) {
        // The rings chip is always added, with no width check. Type chips are then added until one
        // does not fit, and that break ends only the type loop, so mobility chips still get a try.
        StringBuilder sb = new StringBuilder();

        // 1. Rings count
        int rings = optInt(p, "rings_count", 0);
        // A ring count of 0 or less adds no chip.
        if (rings > 0) {
            sb.append("§f⭕ ").append(rings).append(" ");
        }

        // 2. Parcours types
        if (p.has("parcours_type") && !p.get("parcours_type").isJsonNull() && p.get("parcours_type").isJsonArray()) {
            // Only primitive array elements are used. Nested objects and nulls are skipped without
            // stopping the loop.
            JsonArray arr = p.getAsJsonArray("parcours_type");
            for (JsonElement el : arr) {
                if (el != null && !el.isJsonNull() && el.isJsonPrimitive()) {
                    String t = el.getAsString();
                    // The colour is picked from the lower-cased type, with accented and plain
                    // spellings of the aerial type. The chip itself shows the original text.
                    String col = switch (t.toLowerCase(Locale.ROOT)) {
                        case "aériens", "aerien", "aérien" -> "§b";
                        case "terrestre" -> "§3";
                        case "aquatique" -> "§9";
                        case "jump" -> "§d";
                        default -> "§7";
                    };
                    String chip = col + "[" + t + "] ";
                    if (field_22793.method_1727(sb.toString() + chip) <= maxPixelW) {
                        sb.append(chip);
                    } else {
                        break;
                    }
                }
            }
        }

        // 3. Mobility modes
        if (p.has("mobility") && !p.get("mobility").isJsonNull() && p.get("mobility").isJsonArray()) {
            // Same width rule as the type chips, all drawn in one colour.
            JsonArray arr = p.getAsJsonArray("mobility");
            for (JsonElement el : arr) {
                if (el != null && !el.isJsonNull() && el.isJsonPrimitive()) {
                    String chip = "§e[" + el.getAsString() + "] ";
                    if (field_22793.method_1727(sb.toString() + chip) <= maxPixelW) {
                        sb.append(chip);
                    } else {
                        break;
                    }
                }
            }
        }

        // Trimming removes the trailing space left by the last chip.
        return sb.toString().trim();
    }

    /**
     * The int casts cut coordinates toward zero, so -12.7 shows as -12.
     */
    private String buildNpcLocationString(JsonObject p) {
        if (p.has("npc") && !p.get("npc").isJsonNull() && p.get("npc").isJsonObject()) {
            JsonObject npc = p.getAsJsonObject("npc");
            double nx = optDouble(npc, "x", 0.0);
            double ny = optDouble(npc, "y", 0.0);
            double nz = optDouble(npc, "z", 0.0);
            StringBuilder sb = new StringBuilder("§7↗ ");
            sb.append((int) nx).append(", ").append((int) ny).append(", ").append((int) nz);

            String itype = optString(npc, "instance_type", "");
            if (!itype.isBlank()) {
                // Type "wild" in any case shows the Wild tag plus "#n" when instance_number is
                // present. Another non-blank type is shown as written, and a blank type is shown
                // as Spawn.
                if ("wild".equalsIgnoreCase(itype)) {
                    sb.append(" • §a🏕 Wild");
                    if (npc.has("instance_number") && !npc.get("instance_number").isJsonNull()) {
                        sb.append(" #").append(optInt(npc, "instance_number", 0));
                    }
                } else {
                    sb.append(" • §b🏛 ").append(itype);
                }
            } else {
                sb.append(" • §b🏛 Spawn");
            }
            return sb.toString();
        }
        // Shown when there is no npc object, including when npc is present but not a JSON object.
        return tr("§8📍 PNJ non assigné", "§8📍 Unassigned NPC");
    }

    /**
     * A missing, null, zero or negative my_rank shows as unranked. Ranks 1 to 3 get a medal; rank
     * 7 shows as "#7" followed by the formatted my_time_ms.
     */
    private String buildPersonalScoreText(JsonObject p) {
        if (p.has("my_rank") && !p.get("my_rank").isJsonNull()) {
            int rank = optInt(p, "my_rank", 0);
            if (rank > 0) {
                long time = optLong(p, "my_time_ms", 0);
                String medal = switch (rank) {
                    case 1 -> "§e🥇 ";
                    case 2 -> "§f🥈 ";
                    case 3 -> "§6🥉 ";
                    default -> "§b#";
                };
                return medal + rank + " §f• §a" + ParcoursManager.formatTime(time);
            }
        }
        return "§7" + tr("Non classé", "Unranked") + " §8(--:--)";
    }

    /**
     * Uses the field_8833 item when the id does not parse, is not in field_41178, resolves to
     * field_8162, or any step throws.
     */
    private void renderItemIcon(class_332 ctx, String itemId, int x, int y) {
        try {
            class_2960 id = class_2960.method_12829(itemId);
            if (id != null && class_7923.field_41178.method_10250(id)) {
                class_1792 item = class_7923.field_41178.method_10223(id);
                if (item != class_1802.field_8162) {
                    ctx.method_51427(new class_1799(item), x, y);
                    return;
                }
            }
        } catch (Exception ignored) {}
        ctx.method_51427(new class_1799(class_1802.field_8833), x, y);
    }

    // -- Leaderboard Tab ---------------------------------------------------

    private void renderLeaderboardTab(class_332 ctx, int mx, int my, float delta, Layout l) {
        // Both the entries and the load state come from the shared cache, so this tab draws
        // whatever the last refresh left there.
        List<BackendSync.LeaderboardEntry> entries = LeaderboardCache.get("parcours");
        LeaderboardCache.LoadState state = LeaderboardCache.getState("parcours");

        if (entries.isEmpty()) {
            // The switch covers every LoadState constant. Only ERROR gets a detail line, and only
            // then does a click retry.
            String msg = switch (state) {
                case LOADING, IDLE -> "§7" + tr("Chargement du classement...", "Loading rankings...");
                case EMPTY, READY -> "§7" + tr("Aucun dresseur classé pour le moment.", "No ranked trainers yet.");
                case ERROR -> "§c" + tr("Chargement impossible. Cliquez pour réessayer.", "Unable to load. Click to retry.");
            };
            ctx.method_25300(field_22793, msg, l.x + l.w / 2, l.contentY + 40, C_TEXT_MUTED);
            if (state == LeaderboardCache.LoadState.ERROR) {
                String detail = LeaderboardCache.getError("parcours");
                if (detail != null && !detail.isBlank()) {
                    ctx.method_25300(field_22793, "§8" + detail, l.x + l.w / 2, l.contentY + 54, C_TEXT_MUTED);
                }
            }
            return;
        }

        // -- Podium (Top 3) ----------------------------------------------
        int podiumW = (l.contentW - 16) / 3;
        int podiumH = 76;
        int podiumY = l.contentY;

        // Second place sits on the left and third on the right, each lowered by as much as it is
        // shortened, so the bottoms of all three cards line up with first place in the middle.
        if (entries.size() > 1) renderPodiumCard(ctx, entries.get(1), 2, l.contentX, podiumY + 6, podiumW, podiumH - 6, C_SILVER, "🥈");
        if (entries.size() > 0) renderPodiumCard(ctx, entries.get(0), 1, l.contentX + podiumW + 8, podiumY, podiumW, podiumH, C_GOLD, "🥇");
        if (entries.size() > 2) renderPodiumCard(ctx, entries.get(2), 3, l.contentX + (podiumW + 8) * 2, podiumY + 10, podiumW, podiumH - 10, C_BRONZE, "🥉");

        // -- Results Table (Top 4+) --------------------------------------
        int tableY = podiumY + podiumH + 12;
        int tableH = l.footerY - tableY - 6;

        // Column titles
        ModernRenderer.drawRoundedRectWithBorder(ctx, l.contentX, tableY, l.contentW, 16, 4, -267380440, 1077460472, 1);
        // The header columns sit at fixed x offsets that the rows below reuse.
        ctx.method_51433(field_22793, "§l" + tr("Rang", "Rank"), l.contentX + 12, tableY + 4, C_TEXT_SEC, false);
        ctx.method_51433(field_22793, "§l" + tr("Dresseur", "Trainer"), l.contentX + 56, tableY + 4, C_TEXT_SEC, false);
        ctx.method_51433(field_22793, "§l" + tr("Parcours & Scores", "Courses & Scores"), l.contentX + 200, tableY + 4, C_TEXT_SEC, false);
        ctx.method_51433(field_22793, "§l" + tr("Points Totaux", "Total Points"), l.contentX + l.contentW - 95, tableY + 4, C_TEXT_SEC, false);

        // List of rankings starting from 4th place
        int rowsStartY = tableY + 18;
        int rowH = 19;
        int listCount = Math.max(0, entries.size() - 3);
        int totalRowsH = listCount * rowH;
        // Only entries after the top three scroll. The visible area is taken as tableH minus 22.
        float maxLbScroll = Math.max(0, totalRowsH - (tableH - 22));
        lbScrollOffset = Math.max(0, Math.min(maxLbScroll, lbScrollOffset));

        ctx.method_44379(l.contentX, rowsStartY, l.contentX + l.contentW, tableY + tableH);
        for (int i = 3; i < entries.size(); i++) {
            BackendSync.LeaderboardEntry entry = entries.get(i);
            // Null entries and entries whose player_uuid is "SELF" are not drawn. The row position
            // still comes from the index i.
            if (entry == null || "SELF".equals(entry.player_uuid)) continue;

            int rowY = rowsStartY + ((i - 3) * rowH) - (int) lbScrollOffset;
            if (rowY + rowH < rowsStartY || rowY > tableY + tableH) continue;

            // The position-based rank i+1 is used when the entry has no positive rank.
            int rank = entry.rank > 0 ? entry.rank : i + 1;
            // Background alternates with the parity of the entry index.
            int bgCol = i % 2 == 0 ? 538254638 : 269819182;
            ModernRenderer.drawRoundedRectWithBorder(ctx, l.contentX, rowY, l.contentW, rowH - 1, 3, bgCol, 272154104, 1);

            // 1. Rank
            ctx.method_25303(field_22793, "§7#" + rank, l.contentX + 12, rowY + 5, C_TEXT_SEC);

            // 2. Player Head & Name
            renderPlayerHead(ctx, entry.skin_url, l.contentX + 38, rowY + (rowH - 12) / 2, 12);
            // The name starts 56 px in, just past the 12 px head drawn at 38 px.
            ctx.method_25303(field_22793, "§f" + entry.username, l.contentX + 56, rowY + 5, C_TEXT_PRI);

            // 3. Courses & scores label
            String label = entry.value_label != null && !entry.value_label.isBlank() ? entry.value_label : "";
            // A null or blank value_label prints as an empty grey string, which keeps the column
            // alignment.
            ctx.method_51433(field_22793, "§7" + label, l.contentX + 200, rowY + 5, C_TEXT_SEC, false);

            // 4. Total Points
            ctx.method_25303(field_22793, "§6" + entry.score + " pts", l.contentX + l.contentW - 95, rowY + 5, C_GOLD);
        }
        ctx.method_44380();
    }

    /**
     * The value_label line appears only on cards at least 70 px tall. With podiumH 76, the
     * first-place card (76) and second-place card (70) show it, but third place (66) does not.
     */
    private void renderPodiumCard(class_332 ctx, BackendSync.LeaderboardEntry entry, int rank, int x, int y, int w, int h, int accentColor, String medal) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, C_CARD_BG, accentColor, 1);
        ModernRenderer.drawVerticalGradient(ctx, x + 1, y + 1, w - 2, 22, 5, 1075060534, 269358630);

        ctx.method_25300(field_22793, medal + " #" + rank, x + w / 2, y + 6, accentColor);

        // Head
        int headSize = 14;
        // The head sits under the 22 px header gradient, with the name 6 px to its right.
        int headX = x + 10;
        int headY = y + 22;
        renderPlayerHead(ctx, entry.skin_url, headX, headY, headSize);

        ctx.method_25303(field_22793, "§f§l" + truncate(entry.username, 14), headX + headSize + 6, y + 22, C_TEXT_PRI);
        ctx.method_25300(field_22793, "§6" + entry.score + " pts", x + w / 2, y + 40, C_GOLD);

        if (h >= 70 && entry.value_label != null && !entry.value_label.isBlank()) {
            ctx.method_25300(field_22793, "§7" + truncate(entry.value_label, 22), x + w / 2, y + 54, C_TEXT_MUTED);
        }
    }

    /**
     * Uses the texture from NpcSkinLoader, assumed 64x64, and draws the two 8x8 regions at (8,8)
     * and (40,8) scaled to size. A blank url or a null result gives a flat square instead.
     */
    private void renderPlayerHead(class_332 ctx, String skinUrl, int x, int y, int size) {
        if (skinUrl != null && !skinUrl.isBlank()) {
            class_2960 skinId = NpcSkinLoader.getOrDefault(skinUrl, null);
            if (skinId != null) {
                // Face layer
                ctx.method_25293(skinId, x, y, size, size, 8f, 8f, 8, 8, 64, 64);
                // Hat layer
                ctx.method_25293(skinId, x, y, size, size, 40f, 8f, 8, 8, 64, 64);
                return;
            }
        }
        ctx.method_25294(x, y, x + size, y + size, -13418155);
    }

    // -- Tooltips ----------------------------------------------------------

    private void renderCardTooltip(class_332 ctx, JsonObject p, int mx, int my) {
        // Lists display name and internal name, description, difficulty, rings, time limit, warp
        // command, NPC line, personal score, then the course's top-three entries.
        String name = optString(p, "name", "");
        String displayName = optString(p, "display_name", "");
        if (displayName.isBlank()) displayName = name;
        String desc = optString(p, "description", "");

        int difficulty = optInt(p, "difficulty", 0);
        int rings = optInt(p, "rings_count", 0);
        // A missing max_time_ms defaults to 300000 ms.
        long maxTime = optLong(p, "max_time_ms", 300000L);
        String warp = optString(p, "warp_name", "").trim();

        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§b§l" + displayName + " §7(" + name + ")"));
        if (!desc.isBlank()) lines.add(class_2561.method_43470("§f" + desc));
        lines.add(class_2561.method_43470("§e★ " + tr("Difficulté : ", "Difficulty: ") + "§f" + difficulty + "/5"));
        lines.add(class_2561.method_43470("§7" + tr("Anneaux : ", "Rings: ") + "§f" + rings + " §7| " + tr("Limite : ", "Time limit: ") + "§f" + ParcoursManager.formatTime(maxTime)));
        lines.add(class_2561.method_43470("§7" + tr("Warp : ", "Warp: ") + "§f" + (warp.isBlank() ? tr("Aucun", "None") : "/warp " + warp)));
        lines.add(class_2561.method_43470(buildNpcLocationString(p)));
        lines.add(class_2561.method_43470(tr("§6Votre record : ", "§6Personal best: ") + buildPersonalScoreText(p)));
        lines.add(class_2561.method_43470("§8──────────────────────────────"));
        lines.add(class_2561.method_43470("§e§l🏆 " + tr("TOP 3 DU PARCOURS :", "COURSE TOP 3:")));

        if (p.has("top3") && !p.get("top3").isJsonNull() && p.get("top3").isJsonArray()) {
            JsonArray top3 = p.getAsJsonArray("top3");
            if (top3.size() > 0) {
                for (int i = 0; i < top3.size(); i++) {
                    if (top3.get(i) == null || !top3.get(i).isJsonObject()) continue;
                    JsonObject entry = top3.get(i).getAsJsonObject();
                    // Non-object entries in top3 are skipped. A missing rank falls back to the
                    // position plus one, and a missing name falls back to "Joueur".
                    int rank = optInt(entry, "rank", i + 1);
                    String pName = optString(entry, "player_name", "Joueur");
                    long time = optLong(entry, "time_ms", 0);
                    String medal = switch (rank) { case 1 -> "§e🥇 "; case 2 -> "§f🥈 "; case 3 -> "§6🥉 "; default -> "§7# "; };
                    lines.add(class_2561.method_43470(medal + rank + ". §f" + pName + " — §a" + ParcoursManager.formatTime(time)));
                }
            } else {
                lines.add(class_2561.method_43470(tr("§8  Aucun chrono enregistré pour le moment", "§8  No records registered yet")));
            }
        } else {
            lines.add(class_2561.method_43470(tr("§8  Aucun chrono enregistré pour le moment", "§8  No records registered yet")));
        }

        ctx.method_51434(field_22793, lines, mx, my);
    }

    private void renderInfoTooltip(class_332 ctx, int mx, int my) {
        // Fixed explanatory text. The XP and point figures are display text only and are not
        // computed anywhere in this class.
        List<class_2561> lines = List.of(
                class_2561.method_43470("§6§l✈ " + tr("FONCTIONNEMENT DES PARCOURS", "HOW COURSES WORK")),
                class_2561.method_43470(tr("§7Relevez des épreuves de vitesse et d'agilité à travers le monde !", "§7Take on agility and speed races across the world!")),
                class_2561.method_43470(tr("§7Franchissez chaque anneau dans le temps imparti pour battre vos records.", "§7Fly or jump through rings in the time limit to set records.")),
                class_2561.method_43470(""),
                class_2561.method_43470(tr("§e§l✦ PREMIÈRE COMPLÉTION (Découverte) :", "§e§l✦ FIRST COMPLETION (Discovery):")),
                class_2561.method_43470(tr("§7• Formule : §fAnneaux × 8 XP × Multiplicateur de Difficulté", "§7• Formula: §fRings × 8 XP × Difficulty Multiplier")),
                class_2561.method_43470("§7• Multiplicateurs : §e1★ (×1.0) §7• §e2★ (×1.15) §7• §e3★ (×1.30) §7• §e4★ (×1.50) §7• §e5★ (×1.70)"),
                class_2561.method_43470(tr("§7• Bonus Événement : §d×2.0 §7si un Pokévent Parcours est actif", "§7• Event Bonus: §d×2.0 §7if an active Pokévent covers the course")),
                class_2561.method_43470(tr("§a  Attribué simultanément en XP Globale & XP Explorateur.", "§a  Awarded simultaneously as Global XP & Explorer Mastery XP.")),
                class_2561.method_43470(""),
                class_2561.method_43470(tr("§b§l✦ BONUS RECORD PERSONNEL TOP 3 :", "§b§l✦ TOP 3 PERSONAL BEST BONUS:")),
                class_2561.method_43470(tr("§e• 🥇 1ère place : §f+75 XP Explorateur", "§e• 🥇 1st place: §f+75 Explorer XP")),
                class_2561.method_43470(tr("§f• 🥈 2ème place : §f+50 XP Explorateur", "§f• 🥈 2nd place: §f+50 Explorer XP")),
                class_2561.method_43470(tr("§6• 🥉 3ème place : §f+30 XP Explorateur", "§6• 🥉 3rd place: §f+30 Explorer XP")),
                class_2561.method_43470(""),
                class_2561.method_43470(tr("§d§l✦ POINTS DE CLASSEMENT DRESSEUR :", "§d§l✦ TRAINER RANKING POINTS:")),
                class_2561.method_43470(tr("§7• Anneaux franchis : §f+5 pts §7par anneau", "§7• Rings crossed: §f+5 pts §7per ring")),
                class_2561.method_43470(tr("§7• Bonus Position : §f1er (+150 pts), 2e (+100 pts), 3e (+75 pts)", "§7• Position Bonus: §f1st (+150 pts), 2nd (+100 pts), 3rd (+75 pts)")),
                class_2561.method_43470(tr("§7                    §f4-5e (+50 pts), 6-10e (+25 pts), >10 (+10 pts)", "§7                    §f4-5th (+50 pts), 6-10th (+25 pts), >10 (+10 pts)"))
        );
        ctx.method_51434(field_22793, lines, mx, my);
    }

    // -- Input Handling ----------------------------------------------------

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only the left button is handled here. Other buttons go straight to the search field and
        // super.
        if (button == 0) {
            Layout l = layout();
            
            String baseTitle = "✈ " + tr("PARCOURS D'ONYX", "ONYX COURSES");
            String title = adminMode ? baseTitle + " §8| §6⚙ " + tr("ÉDITION", "EDIT MODE") : baseTitle;
            int infoBtnX = l.x + 16 + field_22793.method_1727(title) + 8;
            int infoBtnY = l.y + 7;
            int infoBtnSize = 13;
            // The info button takes the click and does nothing with it, so the click cannot reach
            // anything beneath it.
            if (mx >= infoBtnX && mx <= infoBtnX + infoBtnSize && my >= infoBtnY && my <= infoBtnY + infoBtnSize) return true;

            // Courses tab clicks
            if (activeTab == 0 && mx >= l.contentX && mx <= l.contentX + l.contentW && my >= l.contentY && my <= l.contentY + l.contentH) {
                // These constants repeat the render geometry. If they drifted apart, clicks would
                // land on the wrong card or button.
                int cardH = 64;
                int gap = 6;
                int cardW = l.contentW;
                int rightSectionW = adminMode ? 170 : 126;

                for (int i = 0; i < displayedParcours.size(); i++) {
                    int cardX = l.contentX;
                    int cardY = l.contentY + i * (cardH + gap) - (int) scrollOffset;
                    // Same skip test as rendering. The outer condition already limits my to the
                    // content band.
                    if (cardY + cardH < l.contentY || cardY > l.contentY + l.contentH) continue;

                    if (mx >= cardX && mx <= cardX + cardW && my >= cardY && my <= cardY + cardH) {
                        JsonObject p = displayedParcours.get(i);
                        String warpName = optString(p, "warp_name", "").trim();
                        boolean hasWarp = !warpName.isBlank();

                        int rightX = cardX + cardW - 12 - rightSectionW;
                        int btnY = cardY + 31;
                        int btnH = 22;

                        if (!adminMode) {
                            int btnW = rightSectionW;
                            // Without a warp the click does nothing here and falls through to the
                            // search field and super.
                            if (hasWarp && mx >= rightX && mx <= rightX + btnW && my >= btnY && my <= btnY + btnH) {
                                executeWarp(warpName);
                                return true;
                            }
                        } else {
                            int warpW = 88;
                            int editW = 76;
                            int editX = rightX + warpW + 6;

                            // Warp button
                            if (hasWarp && mx >= rightX && mx <= rightX + warpW && my >= btnY && my <= btnY + btnH) {
                                // Warp is checked first, but the two buttons' x ranges do not
                                // overlap, so the order does not change the outcome.
                                executeWarp(warpName);
                                return true;
                            }

                            // Edit button
                            if (mx >= editX && mx <= editX + editW && my >= btnY && my <= btnY + btnH) {
                                // Opens ParcoursEntryEditScreen with this screen as parent and the
                                // card's JSON object.
                                if (field_22787 != null) field_22787.method_1507(new ParcoursEntryEditScreen(this, p));
                                return true;
                            }
                        }
                    }
                }
            } else if (activeTab == 1) {
                // Leaderboard click: retry after a load error
                LeaderboardCache.LoadState state = LeaderboardCache.getState("parcours");
                // In the leaderboard tab, any left click while the cache is in ERROR retries the
                // load, wherever the click lands.
                if (state == LeaderboardCache.LoadState.ERROR) {
                    LeaderboardCache.forceRefresh("parcours");
                    return true;
                }
            }
        }
        // If the search field accepts the click, it is passed to method_25395 and the click is
        // consumed.
        if (searchField != null && searchField.method_25402(mx, my, button)) { method_25395(searchField); return true; }
        return super.method_25402(mx, my, button);
    }

    private void executeWarp(String warpName) {
        if (field_22787 != null && field_22787.field_1724 != null) {
            // Removes an optional leading slash and an optional "warp " prefix, so "/warp spawn",
            // "warp spawn" and "spawn" all send "warp spawn".
            String cleanWarp = warpName;
            if (cleanWarp.startsWith("/")) cleanWarp = cleanWarp.substring(1);
            if (cleanWarp.toLowerCase(Locale.ROOT).startsWith("warp ")) {
                cleanWarp = cleanWarp.substring(5).trim();
            }
            // The command goes through field_3944 of field_1724. method_25419 then returns to the
            // parent screen when there is one.
            field_22787.field_1724.field_3944.method_45731("warp " + cleanWarp);
            method_25419();
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The courses tab moves 24 px per wheel unit. The leaderboard moves 19 px, one row, per
        // unit.
        Layout l = layout();
        if (activeTab == 0) {
            int cardH = 64;
            int gap = 6;
            int totalH = displayedParcours.size() * (cardH + gap) - gap;
            float maxScroll = Math.max(0, totalH - l.contentH);
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (float) verticalAmount * 24f));
            return true;
        } else if (activeTab == 1) {
            List<BackendSync.LeaderboardEntry> entries = LeaderboardCache.get("parcours");
            int rowH = 19;
            int totalH = Math.max(0, entries.size() - 3) * rowH;
            // Rebuilds tableH from the same 76 px podium and 12 px gap as renderLeaderboardTab, so
            // both clamp to the same limit.
            int tableH = l.footerY - (l.contentY + 76 + 12) - 6;
            float maxLbScroll = Math.max(0, totalH - (tableH - 22));
            lbScrollOffset = Math.max(0, Math.min(maxLbScroll, lbScrollOffset - (float) verticalAmount * 19f));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The search field sees key events first. Unhandled ones go to super.
        if (searchField != null && searchField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters reach the search field only through this forwarding.
        if (searchField != null && searchField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    /**
     * Keeps the result at max characters including the ellipsis: a 17-character name with max 14
     * becomes its first 13 characters plus "…". A null value gives an empty string.
     */
    private static String truncate(String value, int max) {
        if (value == null) return "";
        return value.length() <= max ? value : value.substring(0, Math.max(1, max - 1)) + "…";
    }
}
